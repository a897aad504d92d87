/*
 * Tracks whether the device is on WiFi, cellular or no network, and reports changes both to a
 * Cordova callback through the discovery helper and to an optional NetworkChangeListener.
 * registerNetworkListener chooses the event source. On API 31 and above it is a
 * ConnectivityManager network callback; below that it is the connectivity broadcast handled in
 * onReceive. Both sources share mDeviceActiveNetwork as the last known state. Each new state is
 * compared with it to decide whether a plugin result goes out, and then it is overwritten.
 * unregisterNetworkListener removes whichever registration was made and clears the stored Cordova
 * callback.
 */
package com.belsaria.network.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.os.Build
import android.util.Log

import com.belsaria.network.nsd.DiscoveryHelper

import org.apache.cordova.CallbackContext

/**
 * discoveryHelper supplies the WiFi-enabled flag and the SSID, and it sends every plugin result
 * this class produces.
 */
class NetworkListener(
    private val discoveryHelper: DiscoveryHelper
) : BroadcastReceiver() {

    private var isNetworkListenerRegistered = false

    /**
     * Written only by onAvailable and onLost, and read by onCapabilitiesChanged, so it stays false
     * until the first onAvailable arrives.
     */
    private var isDeviceConnectedToNetwork = false
    /**
     * Last SSID stored by onNetworkAvailableOrNotAvailable or onReceive; only
     * onNetworkAvailableOrNotAvailable compares against it to suppress a repeated plugin result.
     */
    private var mDeviceCurrentSsid: String? = null
    /**
     * Stored by registerNetworkListener and passed, with mNetworkReflectionIdentifier, to every
     * change report; set to null by unregisterNetworkListener.
     */
    private var mNetworkCordovaCallback: CallbackContext? = null
    /**
     * Set only on the API 31+ path; unregisterNetworkListener removes the network callback only
     * when this is non-null.
     */
    private var mNetworkManager: ConnectivityManager? = null
    /**
     * Set only on the broadcast path, so unregisterReceiver runs only after a receiver was
     * registered here.
     */
    private var mReceiverContext: Context? = null
    private var mNetworkReflectionIdentifier: String? = null
    /**
     * Optional listener, notified after each state evaluation, sometimes even when the state did
     * not change.
     */
    var networkCallback: NetworkChangeListener? = null

    /**
     * Last state, shared by both event paths; starting at UNKNOWN makes the first WIFI, CELLULAR
     * or DISCONNECTED result count as a change and be sent.
     */
    private var mDeviceActiveNetwork: ConnectionDetails = ConnectionDetails.UNKNOWN

    companion object {
        const val TAG = "NetworkListener"

        private var mInstance: NetworkListener? = null

        /**
         * Lazily creates one shared instance; whichever overload runs first fixes its
         * DiscoveryHelper, and later calls return that instance.
         */
        fun getInstance(): NetworkListener {
            if (mInstance == null) {
                mInstance = NetworkListener()
            }
            return mInstance!!
        }

        /**
         * The helper argument is used only when no instance exists yet; otherwise it is ignored.
         */
        fun getInstance(discoveryHelper: DiscoveryHelper): NetworkListener {
            if (mInstance == null) {
                mInstance = NetworkListener(discoveryHelper)
            }
            return mInstance!!
        }

        /**
         * SSID value that onCapabilitiesChanged and onReceive treat as having no usable SSID.
         */
        private const val INVALID_SSID = "<unknown ssid>"
    }

    constructor(): this(DiscoveryHelper.getInstance()) {
        Log.d(TAG, "[NetworkListener] Class initialized by using secondary constructor")
    }

    /**
     * Used only on API 31 and above. onAvailable and onLost set the connected flag and share one
     * evaluation, while onCapabilitiesChanged derives the state from WifiInfo.
     */
    private val mNetworkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d(TAG, "[onAvailable] Currently this phone is connected to the network")
            isDeviceConnectedToNetwork = true
            onNetworkAvailableOrNotAvailable()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d(TAG, "[onLost] Currently this phone is NOT longer connected to the network")
            isDeviceConnectedToNetwork = false
            onNetworkAvailableOrNotAvailable()
        }

        private fun onNetworkAvailableOrNotAvailable() {
            // Once the state is DISCONNECTED, this method leaves it unchanged, so only
            // onCapabilitiesChanged or onReceive can move it out again.
            if (mDeviceActiveNetwork == ConnectionDetails.DISCONNECTED) {
                // Already disconnected: nothing to report
                Log.d(TAG, "[onNetworkAvailableOrNotAvailable] Device appear to be disconnected")
            } else {
                val oldNetworkState = mDeviceActiveNetwork
                // A lost network gives DISCONNECTED; an available one is WIFI when WiFi is
                // enabled, otherwise CELLULAR.
                mDeviceActiveNetwork = if(!isDeviceConnectedToNetwork) {
                    ConnectionDetails.DISCONNECTED
                } else if(discoveryHelper.isWiFiEnabled()) {
                    ConnectionDetails.WIFI
                } else {
                    ConnectionDetails.CELLULAR
                }
                // Example: the state is WIFI on SSID X and onLost arrives, giving DISCONNECTED. If
                // getSsid still returns X, no plugin result is sent, yet the listener still hears
                // WIFI to DISCONNECTED.
                val ssid = discoveryHelper.getSsid()
                // Same SSID as before means we are still on the same WiFi network, so the plugin is not notified
                if(ssid != null && ssid == mDeviceCurrentSsid) {
                    Log.e(TAG, "[onLost] Ignoring this network event, ssid are the same, we are still on WiFI network connection")
                } else {
                    discoveryHelper.sendPluginResult(
                        mDeviceActiveNetwork.connection, false, true, mNetworkCordovaCallback, mNetworkReflectionIdentifier
                    )
                }
                // Stored only after the comparison above, so that check always sees the SSID from
                // the previous event.
                mDeviceCurrentSsid = ssid
                notifyNetworkCallback(mDeviceActiveNetwork, oldNetworkState, ssid)
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            try {
                // Throws NullPointerException when there is no transport info
                val wifiInfo = networkCapabilities.transportInfo as WifiInfo
                val oldNetworkState = mDeviceActiveNetwork
                // Example: connected with SSID equal to INVALID_SSID and WiFi disabled gives
                // CELLULAR. Connected with any other SSID gives WIFI. Not connected gives WIFI if
                // WiFi is enabled, else DISCONNECTED.
                val newNetworkState: ConnectionDetails = when (isDeviceConnectedToNetwork) {
                    true -> {
                        when(wifiInfo.ssid == INVALID_SSID) {
                            true -> {
                                if(discoveryHelper.isWiFiEnabled()) {
                                    ConnectionDetails.WIFI
                                } else {
                                    ConnectionDetails.CELLULAR
                                }
                            }
                            false -> {
                                ConnectionDetails.WIFI
                            }
                        }
                    }
                    false -> {
                        if(discoveryHelper.isWiFiEnabled()) ConnectionDetails.WIFI else ConnectionDetails.DISCONNECTED
                    }
                }

                // Only a changed state is sent to the plugin, but the state and the listener below
                // are updated either way.
                if (newNetworkState != oldNetworkState) {
                    Log.d(TAG, "[onCapabilitiesChanged] Current SSID: ${wifiInfo.ssid}, connection status: $newNetworkState")
                    discoveryHelper.sendPluginResult(
                        newNetworkState.connection, false, true, mNetworkCordovaCallback, mNetworkReflectionIdentifier
                    )
                } else {
                    Log.e(TAG, "[onCapabilitiesChanged] Connectivity is still: ${newNetworkState.connection}")
                }
                mDeviceActiveNetwork = newNetworkState
                notifyNetworkCallback(mDeviceActiveNetwork, oldNetworkState, wifiInfo.ssid)
            } catch (e: NullPointerException) {
                // No WifiInfo: fall back to the transport type and the SSID reported by the helper
                Log.e(TAG, "[onCapabilitiesChanged] Exception generated, cause: ${e.cause}")
                val connection = if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    ConnectionDetails.CELLULAR
                } else {
                    ConnectionDetails.UNKNOWN
                }
                val ssid = discoveryHelper.getSsid()
                // A null or INVALID_SSID value keeps the transport-based result, so a non-cellular
                // network without an SSID becomes UNKNOWN; any other SSID means WIFI.
                val newNetworkState: ConnectionDetails = if(ssid == null || ssid == INVALID_SSID) { connection } else { ConnectionDetails.WIFI }
                // Unlike the try branch, nothing is stored or notified when the state is
                // unchanged, and the listener receives a null SSID.
                if (mDeviceActiveNetwork != newNetworkState) {
                    val oldNetworkState = mDeviceActiveNetwork
                    mDeviceActiveNetwork = newNetworkState
                    notifyNetworkCallback(mDeviceActiveNetwork, oldNetworkState)
                    discoveryHelper.sendPluginResult(
                        mDeviceActiveNetwork.connection, false, true, mNetworkCordovaCallback, mNetworkReflectionIdentifier
                    )
                } else {
                    Log.e(TAG, "[onCapabilitiesChanged] Connectivity is still: ${newNetworkState.connection}")
                }
            }
        }
    }

    fun isNetworkMonitoringRegistered(): Boolean {
        return isNetworkListenerRegistered
    }

    /**
     * Reached only below API 31, where this receiver is registered for CONNECTIVITY_ACTION; other
     * actions and intents without NetworkInfo are ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            val extraNetworkInfo: NetworkInfo? = intent?.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)
            extraNetworkInfo?.let {
                val ssid = try {
                    discoveryHelper.getSsid()
                } catch (e: NoSuchMethodError) {
                    // SSID lookup not supported on this device
                    INVALID_SSID
                }
                // Connected with an unknown SSID is WIFI if the connected network is a WiFi one,
                // otherwise CELLULAR.
                val connection = if (it.isConnected) {
                    // A null SSID does not equal INVALID_SSID, so it also yields WIFI when
                    // connected. Example: mobile data reporting INVALID_SSID gives CELLULAR.
                    when(ssid == INVALID_SSID) {
                        true -> {
                            if(it.type == ConnectivityManager.TYPE_WIFI) {
                                ConnectionDetails.WIFI
                            } else {
                                ConnectionDetails.CELLULAR
                            }
                        }
                        false -> {
                            ConnectionDetails.WIFI
                        }
                    }
                } else {
                    ConnectionDetails.DISCONNECTED
                }
                // Only a changed state is reported to the plugin, while the state, the SSID and
                // the listener are updated on every broadcast.
                if (connection != mDeviceActiveNetwork) {
                    Log.d(TAG, "[onReceive] Current ssid: $ssid connection status: $connection")
                    discoveryHelper.sendPluginResult(connection.connection, false, true, mNetworkCordovaCallback, mNetworkReflectionIdentifier)
                }
                val oldNetworkState = mDeviceActiveNetwork
                mDeviceActiveNetwork = connection
                mDeviceCurrentSsid = ssid
                notifyNetworkCallback(connection, oldNetworkState, ssid)
            }
        }
    }

    /**
     * Stores the Cordova callback and reflection id before registering, so the first event already
     * reports to them.
     */
    fun registerNetworkListener(
        activity: Activity? = null,
        callbackContext: CallbackContext? = null,
        reflectionId: String? = null
    ) {
        mNetworkCordovaCallback = callbackContext
        mNetworkReflectionIdentifier = reflectionId
        // API 31 and above use a network callback, older versions the connectivity broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val networkRequestBuilder = NetworkRequest.Builder()
            // With both transports added, the request matches a network that carries either one.
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            val networkRequest = networkRequestBuilder.build()
            // Kept so unregisterNetworkListener can remove mNetworkCallback from the same manager.
            mNetworkManager = activity?.getSystemService(ConnectivityManager::class.java)
            if(mNetworkManager != null) {
                mNetworkManager!!.registerNetworkCallback(networkRequest, mNetworkCallback)
            }
        } else {
            // The broadcast receiver registered here is unregistered in unregisterNetworkListener
            activity?.registerReceiver(
                this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            mReceiverContext = activity
        }
        isNetworkListenerRegistered = true
    }

    /**
     * Clears the stored callback and id first so later change reports no longer target them. It
     * then removes whichever registration exists and acknowledges through the callbackContext and
     * reflectionId given here.
     */
    fun unregisterNetworkListener(
        callbackContext: CallbackContext?,
        reflectionId: String? = null
    ) {
        mNetworkCordovaCallback = null
        mNetworkReflectionIdentifier = null
        if(mNetworkManager != null) {
            mNetworkManager?.unregisterNetworkCallback(mNetworkCallback)
        }
        mReceiverContext?.unregisterReceiver(this)
        mReceiverContext = null
        isNetworkListenerRegistered = false
        discoveryHelper.sendPluginResult(true, false, callbackContext, reflectionId)
    }

    /**
     * ssid defaults to null for callers that have no SSID to pass.
     */
    private fun notifyNetworkCallback(connectionDetails: ConnectionDetails, previousConnectionDetails: ConnectionDetails, ssid: String? = null) {
        networkCallback?.onConnectionChanged(connectionDetails, previousConnectionDetails, ssid)
    }
}
