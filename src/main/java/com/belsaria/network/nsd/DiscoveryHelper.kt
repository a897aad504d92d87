/*
 * Runs device discovery and setup for a Cordova plugin: Bonjour (DNS-SD) discovery through
 * NsdManager or an rx wrapper, UPnP discovery, Bluetooth LE advertising scans, WiFi joining, and
 * HTTP calls sent one at a time with OkHttp. Found Bonjour services are resolved one after another
 * through a queue gated by isReadyToResolve, turned into JSON with their attributes and HTTPS
 * support, optionally probed over TCP, and then reported. The shared instance from getInstance
 * holds the system managers, callbacks, queues and flags that all these paths read and write.
 * Every result ends in the private sendPluginResult, which answers the Cordova callback and also
 * notifies the reflection helper. The provisioning methods join a device's access point, find the
 * device with Bonjour and send it hex-encoded WiFi credentials through makeRestfullCall.
 */
package com.belsaria.network.nsd

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat
import com.belsaria.network.NetworkPlugin
import com.belsaria.network.tcp.TcpCallback
import com.belsaria.network.tcp.TcpHelper
import com.belsaria.network.upnp.UPnPDevice
import com.belsaria.network.upnp.UPnPDeviceFinder
import com.belsaria.network.utils.ConnectionDetails
import com.belsaria.network.utils.NetworkChangeListener
import com.belsaria.network.utils.NetworkListener
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener
import com.toxicbakery.library.nsd.rx.NsdManagerRx
import com.toxicbakery.library.nsd.rx.discovery.DiscoveryConfiguration
import com.toxicbakery.library.nsd.rx.discovery.DiscoveryServiceFound
import com.toxicbakery.library.nsd.rx.discovery.DiscoveryStarted
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.TlsVersion
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONException
import org.json.JSONObject
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Missing-permission lint is silenced for the whole class; at run time only findNewDevices checks
 * Bluetooth permissions, and turnOnBluetooth only logs when one is missing.
 */
@SuppressLint("MissingPermission")
class DiscoveryHelper(private val activity: Activity? = null) {
    companion object {
        private const val TAG = "DiscoveryHelper"
        /**
         * Cached shared instance, built by the first getInstance call; the activity given to later
         * calls is ignored.
         */
        private var mClassInstance : DiscoveryHelper? = null
        /**
         * Default path used by makeRestfullCall and RestRequest when no url is given.
         */
        private const val GENERIC_SOAP_PATH = "/upnp/control/rendertransport1"
        private const val DEFAULT_DEVICES_FILTER = "SoundSystem"
        /**
         * Default text that findNewDevices matches against the advertised name and the hex of the
         * advertised bytes when no filter is given.
         */
        private const val DEFAULT_DEVICES_FILTER_SHORT = "SoundS"
        /**
         * Fallback address returned by getCorrectIpAddress when a resolved service carries no IP.
         */
        private const val FACTORY_IP_ADDRESS = "10.10.10.254"
        private const val API_SLAVE_PATH = "httpapi.asp?command=multiroom:getSlaveList"
        /**
         * Path appended to the device base URL by retrieveDeepDeviceData.
         */
        private const val API_GET_PLAYER_STATUS_PATH = "httpapi.asp?command=getPlayerStatus"

        /**
         * The first call decides which activity the shared instance keeps. If construction throws,
         * a new instance without an activity is returned and not cached, so its NSD, connectivity
         * and WiFi managers stay null until a method that takes a context obtains them.
         */
        fun getInstance(activity: Activity? = null) : DiscoveryHelper {
            return try {
                if(mClassInstance == null)
                    mClassInstance = DiscoveryHelper(activity)
                mClassInstance!!
            }catch (ignored : Exception) {
                DiscoveryHelper()
            }
        }
    }

    /**
     * These public properties pass straight through to the backing fields declared below, so
     * plugin code and the discovery code share one set of flags and callbacks.
     */
    var handleOnResume : Boolean
        get() = isOnResumeHandled
        set(value) { isOnResumeHandled = value }
    var bonjourCallback : CallbackContext?
        get() = mBonjourCallback
        set(value) { mBonjourCallback = value }
    var isBonjourStarted : Boolean
        get() = isBonjourDiscoveryStarted
        set(value) { isBonjourDiscoveryStarted = value }
    var isUpnpStarted : Boolean
        get() = isUpnpDiscoveryStarted
        set(value) { isUpnpDiscoveryStarted = value }
    var isDoingNetworkRequest : Boolean
        get() = isPerformingRestRequest
        set(value) { isPerformingRestRequest = value }
    var upnpCallback : CallbackContext?
        get() = mUpnpCallback
        set(value) { mUpnpCallback = value }
    /**
     * Uses the constructor activity by default; gives false when no adapter can be obtained.
     */
    fun isBluetoothEnabled(context: Context? = activity) = getBluetoothAdapter(context)?.isEnabled ?: false
    /**
     * mWiFiManager is only set in init, so this is false for an instance built without an
     * activity.
     */
    fun isWiFiEnabled(): Boolean = mWiFiManager?.isWifiEnabled ?: false

    /**
     * When true, onResume restarts Bonjour discovery with the last service type and callback.
     */
    private var isOnResumeHandled = false
    /**
     * While true, every delayed stop of a UPnP scan starts a new one, so the scan keeps cycling.
     */
    private var isPerpetualUpnpScanEnabled = false
    /**
     * When true, startBonjourDiscovery stops the running discovery before starting again;
     * stopBonjourDiscovery clears it.
     */
    internal var isBonjourDiscoveryStarted = false
    private var isUpnpDiscoveryStarted = false
    /**
     * True while a makeRestfullCall request is in flight; calls made meanwhile go to
     * mRestRequestsQueue and are replayed after the response or failure.
     */
    internal var isPerformingRestRequest = false
    /**
     * Receives each resolved Bonjour service as a kept-alive result.
     */
    internal var mBonjourCallback : CallbackContext? = null
    private var mUpnpCallback : CallbackContext? = null
    /**
     * Must be set through registerDiscoveryListener before a legacy discovery can start; it is
     * also the object passed to stopServiceDiscovery.
     */
    internal var mDiscoveryListener: NsdManager.DiscoveryListener? = null

    private var mBluetoothAdapter : BluetoothAdapter? = null
    /**
     * Set to null by stopBonjourDiscovery and looked up again by the next startBonjourDiscovery.
     */
    internal var mNsdManager: NsdManager? = null
    private var mNsdManagerRx : NsdManagerRx? = null
    private var mUpnpManager : UPnPDeviceFinder? = null

    internal var mConnectivityManager : ConnectivityManager? = null
    private var mWiFiManager: WifiManager? = null
    private var mTcpHelper: TcpHelper? = null
    private var mWiFiConnectedCallback : ((isConnected:Boolean) -> Unit)? = null

    /**
     * First in, first out: executeNextRequest always takes index 0.
     */
    internal var mRestRequestsQueue: MutableList<RestRequest> = mutableListOf()
    /**
     * Found services waiting to be resolved, emptied at every start.
     */
    internal var mBonjourServicesQueue: MutableList<NsdServiceInfo> = mutableListOf()
    /**
     * Resolved services, one per service name; replayed by getDiscoveredBonjourServices and
     * checked by the discovery timeout.
     */
    internal var mBonjourServicesFound: MutableList<NsdServiceInfo> = mutableListOf()
    /**
     * Devices reported by the current UPnP scan, without duplicates; replayed by
     * getDiscoveredUpnpDevices.
     */
    private var mUpnpDevicesFound: MutableList<UPnPDevice> = mutableListOf()
    /**
     * Bluetooth addresses already reported during the current findNewDevices scan, used to send
     * each device once.
     */
    internal var mAdvertisePacketsFound : MutableList<String> = mutableListOf()

    /**
     * Kept across calls so the connection specs set on it stay in place; only its timeouts change
     * per request.
     */
    private var mOkHttpClientBuilder : OkHttpClient.Builder? = null
    internal var mOkHttpClient: OkHttpClient? = null
    /**
     * Client with 5-second timeouts used for the HTTPS probe and the player-status request;
     * safeOkHttpClientBuilder is a getter without a backing field, so reading it here before its
     * declaration works.
     */
    internal var mGenericOkHttpClient = safeOkHttpClientBuilder.build()

    /**
     * Acquired at each legacy discovery start and released by stopBonjourDiscovery.
     */
    private var mMulticastLock: WifiManager.MulticastLock? = null
    /**
     * Main-looper handler that holds only the discovery timeout, so removing all its callbacks
     * cancels just that timeout.
     */
    private val mBonjourTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Passed with every Bonjour result to the reflection helper.
     */
    internal var mBonjourReflectionIdentifier : String? = null

    /**
     * Gives the DNS-SD type to discover and the branch handleService takes.
     */
    internal var mSelectedServiceType : ServiceTypes = ServiceTypes.LINK_PLAY
    /**
     * TLS mode that mOkHttpClient's connection specs were last built for; a call asking for the
     * other mode rebuilds them.
     */
    private var isPluginUsingOldTls = false
    /**
     * When true, legacy discovery holds a WiFi multicast lock so multicast DNS packets reach the
     * app.
     */
    private var isMulticastLockEnabled = true
    /**
     * When true, a UPnP device is reported only for its first packet; otherwise every packet is
     * reported.
     */
    private var isSinglePacketForUpnpDeviceEnabled = false
    internal var isUsingAdvancedBonjourMode = false
    /**
     * When true, each resolved service is reported only after a TCP connection attempt to its
     * address ends.
     */
    private var isTcpConnectionOnBonjourDiscoveryEnabled= true
    /**
     * When false, setPluginReadyToResolve always stores true, so services are never queued and
     * each one is resolved as soon as it is found.
     */
    private var isBonjourQueueEnabled = true
    internal var isBonjourReturningCachedValuesOnFail = false
    /**
     * False while one resolve is in flight; new services are queued until it is set back to true.
     */
    internal var isReadyToResolve = true
    /**
     * SSID last seen by the network callback of legacy discovery; cleared at every start.
     */
    private var mBonjourDiscoveryCurrentSsid : String? = null
    /**
     * Set to 200 by the legacy network callback when the SSID changes.
     */
    internal var mBonjourDiscoveryRunWithLittleDelay : Int? = null

    // Bonjour discovery can run through the plain NsdManager listener (legacy) or through the rx library
    internal var isLegacyBonjourDiscoveryEnabled = false
    /**
     * Cleared whenever discovery starts through the rx library.
     */
    internal var isBonjourDiscoveryLegacyRequested = false

    internal var isMultipleListenerForServiceResolveEnabled = false

    /**
     * The managers are only fetched here when an activity was given; otherwise the start methods
     * fetch what they need from their own context.
     */
    init {
        Log.d(TAG, "[init] Class initialized")
        if(activity != null) {
            mNsdManager = activity.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
            mConnectivityManager = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            mWiFiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
    }

    /**
     * Shared resolve listener for the legacy queue. Each outcome frees the resolver: a failure
     * does it here and moves on at once, a success does it after the service is reported by
     * notifyServiceResolved.
     */
    internal val mResolveListener = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
            Log.d(TAG,"[mResolveListener][onResolveFailed] Failed to resolve service of type: ${serviceInfo?.host} and name: ${serviceInfo?.serviceName}")
            // The ready flag must be true first, or resolveNextService would leave the queue
            // untouched.
            setPluginReadyToResolve(true)
            resolveNextService(this)
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
            Log.d(TAG,"[mResolveListener][onServiceResolved] Resolved service, host: ${serviceInfo?.host} with name: ${serviceInfo?.serviceName}")
            handleService(serviceInfo, this)
        }
    }

    /**
     * For the four listed types the service goes through handleSpecificType, which checks its
     * name; every other type is reported directly.
     */
    internal fun handleService(serviceInfo: NsdServiceInfo?, resolveListener: NsdManager.ResolveListener?) {
        when (mSelectedServiceType) {
            ServiceTypes.IKON -> handleSpecificType(serviceInfo, ServiceTypes.IKON, resolveListener)
            ServiceTypes.HORIZONE -> handleSpecificType(serviceInfo, ServiceTypes.HORIZONE, resolveListener)
            ServiceTypes.DELEGO -> handleSpecificType(serviceInfo, ServiceTypes.DELEGO, resolveListener)
            ServiceTypes.RDZ -> handleSpecificType(serviceInfo, ServiceTypes.RDZ, resolveListener)
            else -> notifyServiceResolved(serviceInfo, resolveListener)
        }
    }

    /**
     * A name without the type's tag is only logged and the service is still reported; a null
     * serviceInfo is dropped here.
     */
    private fun handleSpecificType(serviceInfo: NsdServiceInfo?, type : ServiceTypes, resolveListener: NsdManager.ResolveListener?) {
        serviceInfo?.let { service ->
            val serviceName = service.serviceName
            if (containsTag(serviceName, type)) {
                notifyServiceResolved(service, resolveListener)
            } else {
                Log.e(TAG, "[handleSpecificType] Service with name: $serviceName is not of type: $type")
                notifyServiceResolved(service, resolveListener)
            }
        }
    }

    /**
     * Compares against the lowercased toString of the type, while the service name is taken as it
     * is, so the check is case-sensitive on the name side and null names give false.
     */
    private fun containsTag(serviceName : String?, tag: ServiceTypes) : Boolean {
        return serviceName?.contains(tag.toString().lowercase(Locale.ROOT)) ?: false
    }

    /**
     * Serializes the service and reports it either right away or once the TCP attempt ends.
     * Reporting frees the resolver and, when a listener is given, resolves the next queued service
     * with it; the rx path passes null and drives its own queue.
     */
    private fun notifyServiceResolved(serviceInfo: NsdServiceInfo?, resolveListener: NsdManager.ResolveListener?) {
        serializeService(serviceInfo) { serviceJson, ipAddress ->
            val notify: (JSONObject, String?) -> Unit = { serialized, _ ->
                sendPluginResult(json = serialized, keepAlive = true, callbackContext = mBonjourCallback, reflectionId = mBonjourReflectionIdentifier)
                setPluginReadyToResolve(true)
                resolveListener?.let { resolveNextService(it) }
            }

            // The callback is added before connecting, so a result that arrives right away still
            // reaches it; onConnected or onDisconnected reports the service, errors and messages
            // are ignored.
            if (isTcpConnectionOnBonjourDiscoveryEnabled) {
                val tcpHelper = getTcpHelperInstance()
                tcpHelper.addCallback(ipAddress, object : TcpCallback {
                    // The service is reported once, when the probe connects or fails
                    private var isNotified = false
                    override fun onConnected(ip: String) = notifyOnce()
                    override fun onDisconnected(ip: String) = notifyOnce()
                    override fun onMessageReceived(ip: String, result: TcpHelper.TcpResult) {}
                    override fun onError(ip: String, error: String) {}
                    override fun onMessageSent(ip: String, isSucceeded: Boolean) {}
                    private fun notifyOnce() {
                        if (!isNotified) {
                            isNotified = true
                            notify(serviceJson, null)
                        }
                    }
                })
                Log.d(
                    TAG,
                    "[notifyServiceResolved] Opening TCP socket on address: $ipAddress"
                )
                // The attempt gives up after the timeout of 2, and that end is what finally
                // reports the service.
                tcpHelper.connectOverTcp(ipAddress, timeout = 2)
            } else {
                notify(serviceJson, null)
            }
        }
    }

    /**
     * Takes the head of the queue only when the resolver is idle; an empty queue or a busy
     * resolver does nothing. The service is removed only after resolveService returns, so when the
     * listener is still in use and an IllegalArgumentException is thrown, the service stays queued
     * and the resolver is freed for the next attempt.
     */
    internal fun resolveNextService(resolveListener: NsdManager.ResolveListener) {
        if(mBonjourServicesQueue.size > 0 && isReadyToResolve) {
            isReadyToResolve = false
            val serviceInfo : NsdServiceInfo = mBonjourServicesQueue[0]
            try {
                mNsdManager?.resolveService(serviceInfo, resolveListener)
                mBonjourServicesQueue.remove(serviceInfo)
            } catch (illegalArg : java.lang.IllegalArgumentException) {
                Log.e(TAG,"[resolveNextService] Somehow this listener was already in use, cause: ${illegalArg.cause}. It should be inside our queue btw, w will retry soon")
                setPluginReadyToResolve(true)
            }
        }
    }

    /**
     * Resolves one service through the rx library. On success it reports the service and takes the
     * next one from the queue; on failure it frees the resolver and tries the next queued service.
     * A null argument, such as removeFirstOrNull on an empty queue, ends the chain.
     */
    private fun resolveNextService(serviceInfo: NsdServiceInfo?) {
        if(serviceInfo != null) {
            try {
                mNsdManagerRx?.resolveService(serviceInfo)
                        ?.doOnError { e ->
                            Log.e(TAG, "[resolveNextService] Unable to resolve service, cause: ${e.cause}")
                        }
                        ?.subscribe({ event ->
                            setPluginReadyToResolve(true)
                            // Null listener so notifyServiceResolved does not also advance the
                            // legacy queue.
                            notifyServiceResolved(event.nsdServiceInfo, null)
                            if(mBonjourServicesQueue.size > 0) {
                                val remainingService = mBonjourServicesQueue[0]
                                mBonjourServicesQueue.removeAt(0)
                                resolveNextService(remainingService)
                            }
                        }, {
                            // A failed resolve frees the resolver for the next queued service
                            setPluginReadyToResolve(true)
                            resolveNextService(mBonjourServicesQueue.removeFirstOrNull())
                        })
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Always frees the resolver. When enabled, discovery restarts with a 6-second timeout, the
     * last service type, callback and reflection id, and the default legacy NsdManager path.
     */
    fun onResume(bonjourScanWhileInBackground : Boolean = false) {
        setPluginReadyToResolve(true)
        if(isOnResumeHandled || bonjourScanWhileInBackground) {
            startBonjourDiscovery(
                serviceType = mSelectedServiceType,
                timeout = 6,
                callbackContext = mBonjourCallback,
                reflectionId = mBonjourReflectionIdentifier
            )
        }
    }

    /**
     * The legacy branch of startBonjourDiscovery answers with an error when this was not called
     * first.
     */
    fun registerDiscoveryListener() {
        Log.d(TAG, "[registerListener] Discovery listener registered")
        mDiscoveryListener = RegisteredDiscoveryListener(this)
    }

    /**
     * Afterwards legacy discovery cannot start, and stopBonjourDiscovery returns false without
     * stopping anything.
     */
    fun unregisterListener() {
        Log.d(TAG, "[unregisterListener] Discovery listener unregistered")
        mDiscoveryListener = null
    }

    /**
     * Every call cancels the earlier timeout, closes all TCP probes and stops a running discovery
     * before starting, so only one discovery is active. A timeout of null or -1 means no timeout;
     * otherwise discovery stops after that many seconds, and an error is sent only if nothing was
     * resolved. Failures to start answer the given callback with an error result.
     */
    fun startBonjourDiscovery(serviceType: ServiceTypes, timeout: Int? = null, useAdvancedMode : Boolean = false, useLegacyDiscovery: Boolean = true, activity: Activity? = null, callbackContext: CallbackContext? = null, reflectionId : String? = null) {
        Log.d(TAG, "[startBonjourDiscovery] New bonjour discovery request received")
        // The timeout of an earlier discovery must not stop this one
        mBonjourTimeoutHandler.removeCallbacksAndMessages(null)
        // Probes left from the earlier run would otherwise still report services on their own.
        getTcpHelperInstance().closeAllConnections()
        isLegacyBonjourDiscoveryEnabled = useLegacyDiscovery
        isUsingAdvancedBonjourMode = useAdvancedMode
        if(isBonjourDiscoveryStarted) {
            // The old callback is dropped before stopping, so only the new callbackContext
            // receives results from here on.
            mBonjourCallback = null
            stopBonjourDiscovery()
        }
        mBonjourReflectionIdentifier = reflectionId
        mSelectedServiceType = serviceType
        // Queued services of the previous run are discarded; resolved ones stay in
        // mBonjourServicesFound.
        mBonjourServicesQueue = mutableListOf()
        mBonjourDiscoveryCurrentSsid = null
        if(mNsdManager == null)
            mNsdManager = (activity ?: this.activity)?.getSystemService(Context.NSD_SERVICE) as NsdManager
        mBonjourCallback = callbackContext
        if(useLegacyDiscovery) {
            Log.d(TAG, "[startBonjourDiscovery] Using legacy bonjour scan method")
            mNsdManager?.let { nsdManager ->
                if (isMulticastLockEnabled) {
                    // The lock is reference-counted, so each acquire needs its own release;
                    // releaseMulticastLock releases it once when held.
                    mWiFiManager?.createMulticastLock("DiscoveryHelper")?.let { lock ->
                        mMulticastLock = lock
                        lock.setReferenceCounted(true)
                        mMulticastLock?.acquire()
                    }
                }
                // When the listener is missing, an error is sent but the network callback and the
                // timeout below are still set up.
                mDiscoveryListener?.let { nsdManager.discoverServices(serviceType.tcp, NsdManager.PROTOCOL_DNS_SD, it) } ?: run {
                    Log.e(TAG, "[startBonjourDiscovery] Cannot start bonjour discovery, listener must be registered")
                    sendPluginResult(isSucceeded = false, callbackContext = callbackContext)
                }
                // The callback is assigned on the shared network listener each time a legacy
                // discovery starts.
                NetworkListener.getInstance().networkCallback = object : NetworkChangeListener {
                    override fun onConnectionChanged(connectionDetails: ConnectionDetails, previousConnectionDetails : ConnectionDetails, ssid: String?) {
                        // A new SSID means the next scan has to run with a small delay
                        ssid?.let { newSsid ->
                            if(newSsid != mBonjourDiscoveryCurrentSsid)
                                mBonjourDiscoveryRunWithLittleDelay = 200
                            mBonjourDiscoveryCurrentSsid = newSsid
                        }
                    }
                }
            }
        } else {
            // The rx manager is built once from the base context and kept until
            // stopBonjourDiscovery sets it to null.
            try {
                (activity ?: this.activity)?.baseContext?.let { localContext ->
                    if(mNsdManagerRx == null)
                        mNsdManagerRx = NsdManagerRx(localContext)
                    isBonjourDiscoveryLegacyRequested = false
                    mNsdManagerRx?.discoverServices(DiscoveryConfiguration(serviceType.tcp))
                            ?.doOnError { e ->
                                Log.e(TAG, "[startBonjourDiscovery][doOnError] Discovery cannot be started, cause: " + e.cause)
                                sendPluginResult(isSucceeded = false, callbackContext = callbackContext)
                            }?.subscribe({ event ->
                                when (event) {
                                    is DiscoveryStarted -> {
                                        Log.d(TAG, "[startBonjourDiscovery][discoverServices] Discovery started for service: ${event.registeredType}")
                                        // Reset bonjour discovery structures every time the service is started
                                        setPluginReadyToResolve(true)
                                        // The resolved list starts empty for each rx discovery.
                                        mBonjourServicesFound = mutableListOf()
                                    }
                                    is DiscoveryServiceFound -> {
                                        // Duplicates are checked by service name against resolved
                                        // services only, so a service found twice while still
                                        // queued can be queued twice.
                                        var isDeviceAlreadyAvailable = false
                                        for (item in mBonjourServicesFound) {
                                            if(event.service.serviceName==item.serviceName) {
                                                isDeviceAlreadyAvailable = true
                                                break
                                            }
                                        }
                                        if(!isDeviceAlreadyAvailable) {
                                            Log.d(TAG, "[startBonjourDiscovery][discoverServices] Service found: ${event.service}")
                                            // Resolve right away when idle, otherwise queue the service
                                            if(isReadyToResolve) {
                                                // Marked busy before resolving, so services found
                                                // meanwhile are queued.
                                                setPluginReadyToResolve(false)
                                                resolveNextService(event.service)
                                            } else {
                                                mBonjourServicesQueue.add(event.service)
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }, { e ->
                                Log.e(TAG, "[startBonjourDiscovery][discoverServices] Discovery failed, cause: " + e.cause)
                                sendPluginResult(isSucceeded = false, callbackContext = callbackContext)
                            })
                }
            } catch (ex: Exception) {
                Log.e(TAG, "[startBonjourDiscovery] Unable to start bonjour discovery trough rx library: " + ex.cause)
                sendPluginResult(isSucceeded = false, callbackContext = callbackContext)
            }
        }

        // Timeout handler
        timeout?.takeIf { it != -1 }?.let { safeTimeout ->
            mBonjourTimeoutHandler.postDelayed({
                // Example: a timeout of 6 gives 6000 ms, after which discovery stops and an error
                // is sent if mBonjourServicesFound is still empty.
                stopBonjourDiscovery()
                if(mBonjourServicesFound.size == 0)
                    sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
            }, TimeUnit.SECONDS.toMillis(safeTimeout.toLong()))
        }
    }

    /**
     * Runs a separate LINK_PLAY discovery with its own listener and returns its manager. Each
     * found service is resolved with a new listener; each resolved one stops the discovery and is
     * passed serialized with isLast false. Stopping or a failed start passes an empty string with
     * isLast true. Several resolves can finish, so callers must keep only the first.
     */
    private fun startBonjourDiscovery(context: Context, completion: ((jsonService : String, isLast : Boolean) -> Unit)? = null) : NsdManager {
        val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsdManager.discoverServices(ServiceTypes.LINK_PLAY.tcp, NsdManager.PROTOCOL_DNS_SD, object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String?) {
                Log.d(TAG, "[startBonjourDiscovery] Discovery started for service: $serviceType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                val discoveryListener = this
                nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo?, errorCode: Int) {
                        Log.e(TAG, "[startBonjourDiscovery] Unable to resolve service: ${info?.serviceName}, error code: $errorCode")
                    }

                    override fun onServiceResolved(info: NsdServiceInfo?) {
                        // The first resolved device ends the scan
                        try { nsdManager.stopServiceDiscovery(discoveryListener) } catch (ignored: IllegalArgumentException) {}
                        // Serialization may finish later on a network thread, after the discovery
                        // has stopped.
                        serializeService(info) { serialized, _ -> completion?.invoke(serialized.toString(), false) }
                    }
                })
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
                Log.d(TAG, "[startBonjourDiscovery] Service lost: ${serviceInfo?.serviceName}")
            }

            override fun onDiscoveryStopped(serviceType: String?) {
                completion?.invoke("", true)
            }

            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                Log.e(TAG, "[startBonjourDiscovery] Discovery cannot be started, error code: $errorCode")
                completion?.invoke("", true)
            }

            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                Log.e(TAG, "[startBonjourDiscovery] Discovery cannot be stopped, error code: $errorCode")
            }
        })
        return nsdManager
    }

    /**
     * Frees the resolver and clears the started flag. Only with a registered listener does it stop
     * the NsdManager discovery, drop both managers and release the multicast lock, returning true.
     * A RuntimeException from stopping, such as a listener the manager does not know, is swallowed
     * and the result stays false.
     */
    fun stopBonjourDiscovery() : Boolean {
        var isSucceeded = false
        setPluginReadyToResolve(true)
        isBonjourDiscoveryStarted = false
        try {
            mDiscoveryListener?.let {
                mNsdManager?.stopServiceDiscovery(it)
                mNsdManager = null
                mNsdManagerRx = null
                if (isMulticastLockEnabled) {
                    releaseMulticastLock()
                }
                isSucceeded = true
            } ?: run {
                Log.e(TAG, "[stopBonjourDiscovery] Listener is null, unable to make changes on the current discovery")
            }
        } catch (ignored: RuntimeException) {}
        return isSucceeded
    }

    /**
     * Only one UPnP scan can run; a second call gets an error result. Each start uses a new finder
     * and an empty device list. Devices pass the UpnpDeviceSpecLoader filter on an io thread and
     * are reported on the main thread as kept-alive results.
     */
    fun startUpnpDiscovery(callbackContext: CallbackContext?, stopAutomatically : Boolean = false, enablePerpetualMode : Boolean = false) {
        if(!isUpnpDiscoveryStarted) {
            isPerpetualUpnpScanEnabled = enablePerpetualMode
            isUpnpDiscoveryStarted = true
            mUpnpDevicesFound = mutableListOf()
            mUpnpManager = UPnPDeviceFinder()
            val observable = mUpnpManager?.observe()
            observable?.let {
                try {
                    it
                            // Each device's description is fetched before it is answered
                            .filter { device -> device != null && UpnpDeviceSpecLoader(device) }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError { _ -> Log.e(TAG, "[startUpnpDiscovery] FATAL, UPNP discovery was aborted") }
                            .subscribe({ device ->
                                Log.d(TAG, "[startUpnpDiscovery] Device found: ${device?.friendlyName} ip: ${device?.inetAddress}")
                                try {
                                    // Only the first packet of each device is sent when single packet mode is enabled
                                    if(isSinglePacketForUpnpDeviceEnabled) {
                                        // Duplicates are found by equality of UPnPDevice, so in
                                        // this mode a device is reported once per scan.
                                        if(!mUpnpDevicesFound.contains(device) && device != null) {
                                            mUpnpDevicesFound.add(device)
                                            sendPluginResult(json = serializeUpnpDevice(device), keepAlive = true, callbackContext = callbackContext)
                                        }
                                    } else {
                                        device?.let {
                                            // Here every packet is reported, while the stored list
                                            // still keeps each device once.
                                            if(!mUpnpDevicesFound.contains(it)) mUpnpDevicesFound.add(it)
                                            sendPluginResult(json = serializeUpnpDevice(it), keepAlive = true, callbackContext = callbackContext)
                                        }
                                    }
                                } catch (ex : Exception) {
                                    Log.e(TAG, "[startUpnpDiscovery] Runtime exception occured")
                                }
                            }, ThrowablePrinter::invoke)
                } catch (e : Exception) {
                    Log.e(TAG, "[startUpnpDiscovery] FATAL, UPNP discovery encountered an error")
                }
            }
            // Schedules the stop of this scan; the stop runs 6 seconds later.
            if(stopAutomatically) {
                stopUpnpDiscovery(observer = observable)
            }
        } else {
            Log.e(TAG, "[startUpnpDiscovery] UPNP listener already registered")
            sendPluginResult(isSucceeded = false, callbackContext = callbackContext)
        }
    }

    /**
     * With an observer the stop runs 6000 ms later and keeps perpetual mode, so a new scan starts
     * with upnpCallback, automatic stop and perpetual mode; example: a perpetual scan cycles every
     * 6 seconds. Without an observer the stop is immediate and ends perpetual mode. The given
     * callback, if any, gets a success result.
     */
    fun stopUpnpDiscovery(callbackContext: CallbackContext? = null, observer: rx.Observable<UPnPDevice>? = null) {
        val stopDiscovery = { observable: rx.Observable<UPnPDevice>? ->
            observable?.unsubscribeOn(Schedulers.io())
            mUpnpManager?.close()
            isUpnpDiscoveryStarted = false
            // Every stop but the timed one also ends a search kept alive
            if(observable == null) isPerpetualUpnpScanEnabled = false
            callbackContext?.let { nonNullCallback ->
                sendPluginResult(isSucceeded = true, callbackContext = nonNullCallback)
            }
            if(isPerpetualUpnpScanEnabled) startUpnpDiscovery(upnpCallback, true, true)
        }
        if(observer != null) {
            // Pending packets are still received for a while before closing
            Handler(Looper.getMainLooper()).postDelayed({ stopDiscovery(observer) }, 6000)
        } else {
            stopDiscovery(null)
        }
    }

    /**
     * Each resolved service is serialized again, which loads its attributes again and writes the
     * service back under its name, and is sent as a kept-alive result; no final result follows.
     * With nothing resolved, a single error is sent.
     */
    fun getDiscoveredBonjourServices(callbackContext: CallbackContext?, reflectionId: String? = null) {
        if(mBonjourServicesFound.size > 0) {
            mBonjourServicesFound.forEach { service ->
                serializeService(service) { result, _ ->
                    sendPluginResult(json = result, keepAlive = true, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            }
        } else {
            Log.e(TAG, "[getDiscoveredBonjourServices] No known bonjour services yet, start a discovery first")
            sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }

    /**
     * Sends each stored device as a kept-alive result, or one error when the list is empty.
     */
    @Throws(JSONException::class)
    fun getDiscoveredUpnpDevices(callbackContext: CallbackContext) {
        if(mUpnpDevicesFound.size > 0) {
            mUpnpDevicesFound.forEach { device ->
                sendPluginResult(json = serializeUpnpDevice(device), keepAlive = true, callbackContext = callbackContext)
            }
        } else {
            Log.e(TAG, "[getDiscoveredUpnpDevices] No known upnp devices yet, start a discovery first")
            sendPluginResult(isSucceeded = false, callbackContext = callbackContext)
        }
    }

    /**
     * The SSID is returned as WifiInfo gives it, without trimming; any exception or missing
     * context gives null.
     */
    fun getSsid(activity: Activity? = null): String? {
        return try {
            (activity ?: this.activity)?.applicationContext?.getSystemService(Context.WIFI_SERVICE)?.let {
                val info = (it as WifiManager).connectionInfo
                info.ssid
            }
        } catch (ignored : Exception) { null }
    }

    /**
     * Only one request runs at a time; calls made meanwhile are stored as RestRequest and replayed
     * first in, first out after each response or failure. A null or empty IP or a null url answers
     * with an error at once. With onOperationResult the outcome goes there, null on failure or
     * non-2xx; otherwise to callbackContext as JSON or text.
     */
    fun makeRestfullCall(ipAddress: String? = null, port : Int = 80, url: String? = GENERIC_SOAP_PATH, timeout: Int = 30, useHttps: Boolean = false, headers : JSONObject? = null, body: JSONObject? = null, bodyStr: String? = null, callbackContext: CallbackContext? = null, onOperationResult: ((response: JSONObject?) -> Unit)? = null, priority: PriorityLevel = PriorityLevel.LOW, method: RequestMethod? = null, reflectionId: String? = null, useOldTls: Boolean = false, bodyType: String? = null) {
        if(ipAddress == null || url == null || ipAddress.isEmpty()) {
            Log.e(TAG, "[makeRestfullCall] Missing IP or port. Operation failed")
            sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
            // Cleared here too, so a replayed call that fails this check does not leave later
            // calls stuck in the queue.
            isPerformingRestRequest = false
            return
        }
        val nestedRequest = RestRequest(ipAddress, port, url, timeout, useHttps, headers, body, bodyStr, priority, method, bodyType, reflectionId, useOldTls, callbackContext, onOperationResult)
        if(isPerformingRestRequest) {
            mRestRequestsQueue.add(nestedRequest)
        } else {
            fun getBuilder() : OkHttpClient.Builder {
                // connectTimeout and readTimeout return the builder itself, so a new builder is
                // made only when none exists yet; otherwise the stored one just gets the new
                // timeouts.
                mOkHttpClientBuilder = if(mOkHttpClientBuilder == null || mOkHttpClientBuilder?.connectTimeout(timeout.toLong(), TimeUnit.SECONDS) == null || mOkHttpClientBuilder?.connectTimeout(timeout.toLong(), TimeUnit.SECONDS)?.readTimeout(timeout.toLong(), TimeUnit.SECONDS) == null) {
                    OkHttpClient.Builder()
                            .connectTimeout(timeout.toLong(), TimeUnit.SECONDS)
                            .readTimeout(timeout.toLong(), TimeUnit.SECONDS)
                            .addNetworkInterceptor(Interceptor { chain ->
                                val request = chain.request().newBuilder()
                                chain.proceed(request.build())
                            })
                } else {
                    mOkHttpClientBuilder?.connectTimeout(timeout.toLong(), TimeUnit.SECONDS)?.readTimeout(timeout.toLong(), TimeUnit.SECONDS)
                }
                return mOkHttpClientBuilder!!
            }
            // Set before the client is built, so calls arriving before the response are queued.
            isPerformingRestRequest = true
            // The TLS setup is only rebuilt when there is no client yet or the TLS mode changed
            if(mOkHttpClient != null && isPluginUsingOldTls == useOldTls) {
                // Building again applies the new timeouts; the connection specs set on the stored
                // builder earlier stay in force.
                val builder = getBuilder()
                mOkHttpClientBuilder = builder
                mOkHttpClient = builder.build()
            } else {
                isPluginUsingOldTls = useOldTls
                mOkHttpClientBuilder = getBuilder()
                // Example: old TLS allows TLS 1.3, 1.2 and 1.0 with the three GCM suites plus two
                // CBC suites; otherwise TLS 1.3, 1.2 and 1.1 with the GCM suites only. CLEARTEXT
                // keeps plain http calls working.
                val connectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, if(useOldTls) TlsVersion.TLS_1_0 else TlsVersion.TLS_1_1)
                        .cipherSuites(*(arrayOf(
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256) +
                                // TLS 1.0 has no GCM suites
                                if(useOldTls) arrayOf(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA) else arrayOf()))
                        .build()
                mOkHttpClientBuilder?.connectionSpecs(listOf(connectionSpec, ConnectionSpec.CLEARTEXT))
                mOkHttpClientBuilder?.let { mOkHttpClient = it.build() }
            }
            var useMimeType = true
            val baseUrl = "${if(port == 443 || useHttps) "https://" else "http://"}$ipAddress:$port"
            val localUrl = if(url.isNotEmpty() || url.contains("null")) "$baseUrl${if(url == "null") "" else if(url.startsWith("/")) url else "/$url"}" else baseUrl
            var requestBuilder = Request.Builder().url(localUrl)
            headers?.let { safeHeaders ->
                for(key in safeHeaders.keys()) {
                    // Header values are read with getString, so non-string values are sent as
                    // their text.
                    requestBuilder.addHeader(key, safeHeaders.getString(key))
                }
            }
            var requestBody: RequestBody? = null
            var newMethod = method
            // A JSON body is sent form-encoded for the form type, with the given type otherwise,
            // and as UTF-8 JSON when no type is given. A string body is sent as text/xml.
            if(body != null) {
                if(bodyType != null) {
                    if(bodyType == "application/x-www-form-urlencoded") {
                        val customBuilder = FormBody.Builder()
                        for(key in body.keys()) {
                            key?.let { customBuilder.add(it, body.getString(it)) }
                        }
                        requestBody = customBuilder.build()
                    } else {
                        requestBody = body.toString().toRequestBody(bodyType.toMediaTypeOrNull())
                    }
                } else {
                    requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                }
            } else if(bodyStr != null && bodyStr != "null") {
                requestBody = bodyStr.toRequestBody("text/xml".toMediaTypeOrNull())
                // XML or SOAP envelopes keep the text/xml body and their response is passed on as
                // plain text.
                if(!bodyStr.startsWith("<?xml") && !bodyStr.startsWith("<s:Envelope")) {
                    try {
                        // JSON bodies are sent url-encoded inside the query of a GET request
                        val innerJson = JSONObject(bodyStr)
                        val newUrl : String = if(url.contains("EQSetBand")) {
                            // Example: url with "command=EQSetBand:" and body {"a":1} drops that
                            // prefix from the URL and appends
                            // "command%3DEQSetBand%3A%7B%22a%22%3A1%7D".
                            localUrl.replace("command=EQSetBand:", "") + URLEncoder.encode("command=EQSetBand:$innerJson", "UTF8")
                        } else {
                            localUrl + URLEncoder.encode(innerJson.toString(), "UTF8")
                        }
                        requestBuilder = requestBuilder.url(newUrl)
                        // Forcing GET means the text/xml body above is not sent.
                        newMethod = RequestMethod.GET
                    } catch(e : JSONException) {
                        // When the string is not JSON, it goes out as the text/xml body with the
                        // requested method.
                        Log.e(TAG, "[makeRestfullCall] Cannot convert the received object to JSON, trying to perform request anyway")
                    }
                } else {
                    useMimeType = false
                }
            }
            // Without a body the builder's default GET is used; with one, GET drops it, and a null
            // or other method posts it.
            requestBody?.let {
                when(newMethod) {
                    RequestMethod.GET -> requestBuilder.get()
                    RequestMethod.POST -> requestBuilder.post(it)
                    RequestMethod.PUT -> requestBuilder.put(it)
                    else -> requestBuilder.post(it)
                }
            }
            // Enqueued asynchronously; both callbacks run on an OkHttp thread.
            mOkHttpClient?.newCall(requestBuilder.build())?.enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "[makeRestfullCall] Request failed (old TLS: $useOldTls), cause: ${e.localizedMessage}")
                    if(onOperationResult != null)
                        // Failure gives null to onOperationResult or an error result to the
                        // callback, then the queue moves on.
                        onOperationResult(null)
                    else
                        sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
                    executeNextRequest()
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseText = response.body?.string()
                    // A body that is not JSON, or is missing, gives null here.
                    val responseJson = try { JSONObject(responseText ?: "") } catch (e: JSONException) { null }
                    if(onOperationResult != null) {
                        // Example: a 200 with body "OK" gives an empty JSONObject; a 500 gives
                        // null whatever the body.
                        onOperationResult(if(response.isSuccessful) responseJson ?: JSONObject() else null)
                    } else if(useMimeType && responseJson != null) {
                        // A non-2xx status still sends the JSON, but as an error result.
                        sendPluginResult(json = responseJson, hasFailed = !response.isSuccessful, callbackContext = callbackContext, reflectionId = reflectionId)
                    } else {
                        sendPluginResult(message = responseText, hasFailed = !response.isSuccessful, callbackContext = callbackContext, reflectionId = reflectionId)
                    }
                    executeNextRequest()
                }

                private fun executeNextRequest() {
                    // Cleared before replaying, so the replayed call runs instead of being queued
                    // again.
                    isPerformingRestRequest = false
                    if(mRestRequestsQueue.isNotEmpty()) {
                        val next = mRestRequestsQueue.removeAt(0)
                        makeRestfullCall(next.address, next.port, next.url, next.timeout, next.httpsEnabled, next.headers, next.json, next.xml, next.callback, next.operationResult, next.priority, next.method, next.reflectionId, next.useOldTls, next.bodyType)
                    }
                }
            })
        }
    }

    /**
     * Scans for Bluetooth LE advertisements for timeout seconds, sending each matching device once
     * as a kept-alive result. On Android 12 and later both scan and connect permissions are
     * needed; older versions skip the check. A disabled adapter gives an error at once; with no
     * adapter no scan runs, and the timer still sends an error.
     */
    fun findNewDevices(context: Context, timeout: Int = 5, manufacturerFilter: String? = null, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        mAdvertisePacketsFound = mutableListOf()
        mBluetoothAdapter = getBluetoothAdapter(context)
        val scanner = mBluetoothAdapter?.bluetoothLeScanner
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val record = result?.scanRecord ?: return
                // Example: bytes 0x0A and 0xFF give "0aff".
                val toHex: (ByteArray?) -> String = { bytes -> bytes?.joinToString("") { "%02x".format(it) } ?: "" }
                val bytes = toHex(record.bytes)
                val filter = manufacturerFilter ?: DEFAULT_DEVICES_FILTER_SHORT
                // The filter is a device name or the hex of the advertised bytes
                val isMatching = record.deviceName?.contains(filter) == true || bytes.contains(filter.lowercase(Locale.ROOT))
                if(isMatching && !mAdvertisePacketsFound.contains(result.device.address)) {
                    mAdvertisePacketsFound.add(result.device.address)
                    val manufacturerData = record.manufacturerSpecificData
                    val advertise = JSONObject()
                            .put(AdvertiseResult.DEVICE_NAME.field, record.deviceName)
                            .put(AdvertiseResult.BYTES.field, bytes)
                            .put(AdvertiseResult.MANUFACTURER.field, if(manufacturerData.size() > 0) toHex(manufacturerData.valueAt(0)) else null)
                            .put(AdvertiseResult.POWER.field, result.rssi)
                            .put(AdvertiseResult.IS_CONNECTABLE.field, result.isConnectable)
                    sendPluginResult(json = advertise, keepAlive = true, callbackContext = callbackContext, reflectionId = reflectionId)
                }
            }
        }
        val settings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (this.mBluetoothAdapter != null && this.mBluetoothAdapter?.isEnabled == false) {
                Log.e(TAG, "[findNewDevices] Bluetooth not enabled, it must be enabled")
                sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
            } else {
                scanner?.startScan(listOf(), settings, callback)
                // Posted on the current looper, or the main one when the thread has none.
                Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({
                    Log.d(TAG, "[findNewDevices] Nearby advertising scan stopped since we reached the timeout")
                    if (scanner != null) {
                        try {
                            scanner.stopScan(callback)
                        } catch (e: Exception) {
                            Log.e(TAG, "[findNewDevices] Advertise scan cannot be stopped, reason: ${e.localizedMessage}")
                        }
                    }
                    // An error is sent only when nothing matched; otherwise the kept-alive results
                    // stand without a final result.
                    if (mAdvertisePacketsFound.size == 0)
                        sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
                }, TimeUnit.SECONDS.toMillis(timeout.toLong()))
            }
        } else {
            Log.e(TAG, "[findNewDevices] Required Bluetooth permissions not granted")
            sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }

    /**
     * Requests the WiFi network whose SSID equals deviceName, binds the process to it and, 2
     * seconds after it is up, runs configure, which starts a LINK_PLAY discovery handled by
     * NetworkFoundHandler. configure arms a 20-second timer that reports false while
     * isOperationFailed is still true. skipAccessPointConnection runs configure at once with no
     * connectivity manager.
     */
    fun suggestNetworkConnection(deviceName: String, ssid: String, password: String, isWiFiOpen : Boolean = false, skipAccessPointConnection : Boolean = false, context: Context, reflectionId: String? = null, callback: ((success: Boolean) -> Unit)? = null) {
        reflectionId?.let { Log.d(TAG, "[suggestNetworkConnection] Reflection identifier: $it") }
        // Holds the network callback built further down, so the timer created in configure can
        // unregister it.
        val connectivityCallback = AtomicReference<ConnectivityManager.NetworkCallback>()
        if(mConnectivityManager == null)
            mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any earlier process binding is cleared first.
        mConnectivityManager?.bindProcessToNetwork(null)
        val configure: (ConnectivityManager?) -> Unit = { connectivityManager ->
            val isOperationFailed = AtomicBoolean(true)
            Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({
                if(isOperationFailed.get()) {
                    Log.d(TAG, "[suggestNetworkConnection] Operation failed, timeout reached")
                    // An IllegalArgumentException from a callback that is no longer registered is
                    // ignored.
                    try { connectivityCallback.get()?.let { mConnectivityManager?.unregisterNetworkCallback(it) } } catch (ignored: IllegalArgumentException) {}
                    callback?.invoke(false)
                }
            }, 20000)
            // The first device found is configured, once the current SSID is the device's one
            val onDeviceFound = NetworkFoundHandler(AtomicBoolean(), this, deviceName, isOperationFailed, connectivityCallback, callback, connectivityManager, ssid, password, isWiFiOpen)
            val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
            nsdManager.discoverServices(ServiceTypes.LINK_PLAY.tcp, NsdManager.PROTOCOL_DNS_SD, BonjourDiscoveryListener(onDeviceFound, nsdManager, this, nsdManager))
        }
        if(skipAccessPointConnection) {
            Log.d(TAG, "[suggestNetworkConnection] Skipping access point connection, just making the configure call")
            configure(null)
            return
        }
        val request: NetworkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(WifiNetworkSpecifier.Builder()
                        .setSsidPattern(PatternMatcher(deviceName, PatternMatcher.PATTERN_LITERAL))
                        .build())
                .build()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "[suggestNetworkConnection][onAvailable] Connection established")
                // Binding routes the app's traffic, including the discovery, over the device
                // network.
                mConnectivityManager?.bindProcessToNetwork(network)
                Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({
                    configure(mConnectivityManager)
                }, 2000)
            }

            override fun onUnavailable() {
                Log.e(TAG, "[suggestNetworkConnection][onUnavailable] Connection failed")
                // The callback is unregistered, false reported and the binding cleared.
                mConnectivityManager?.unregisterNetworkCallback(this)
                callback?.invoke(false)
                mConnectivityManager?.bindProcessToNetwork(null)
            }
        }
        connectivityCallback.set(networkCallback)
        mConnectivityManager?.requestNetwork(request, networkCallback)
    }

    /**
     * Joins targetSsid through WifiUtils with a 10-second timeout, using the password when one is
     * given. Example: a current SSID of "Home" in quotes and a target of Home count as the same
     * network and give an error without connecting. After a reported success the SSID is read
     * again and must contain the target.
     */
    fun suggestNetworkConnection(targetSsid : String?, password: String?, activity: Activity, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        if(targetSsid == null) {
            Log.e(TAG, "[suggestNetworkConnection] No target ssid received, operation failed")
            sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
            return
        }
        val currentSsid = getSsid(activity)
        // WifiInfo quotes the SSID, so the quotes are dropped before comparing
        if(!(currentSsid != null && targetSsid == currentSsid.trim('"'))) {
            val builder = WifiUtils.withContext(activity)
            (if(password != null) {
                builder.connectWith(targetSsid, password)
            } else {
                builder.connectWith(targetSsid)
            }).setTimeout(TimeUnit.SECONDS.toMillis(10))
                    .onConnectionResult(object : ConnectionSuccessListener {
                        override fun success() {
                            Log.d(TAG, "[suggestNetworkConnection] Connected successfully to network")
                            val connectedSsid = getSsid(activity)
                            sendPluginResult(isSucceeded = connectedSsid != null && connectedSsid.contains(targetSsid), callbackContext = callbackContext, reflectionId = reflectionId)
                        }
                        override fun failed(errorCode: ConnectionErrorCode) {
                            Log.e(TAG, "[suggestNetworkConnection] Connection failed to network, cause: $errorCode")
                            sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
                        }

                    }).start()
        } else {
            Log.e(TAG, "[suggestNetworkConnection] The target SSID is the same of the already connected one")
            sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
        }
    }

    /**
     * Joins the access point named deviceName, checks the SSID contains that name, then runs the
     * one-shot discovery and sends the WiFi credentials to the first device found. The result goes
     * to callbackContext and the device network is left on Android 9 and older. If the discovery
     * ends with no device, no result is sent.
     */
    fun connectToNetwork(deviceName: String, ssid: String, password: String, isWiFiOpen : Boolean = false, skipAccessPointConnection : Boolean = false, context: Context, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        val configure: () -> Unit = {
            val onDeviceReady: (ipAddress: String, supportsHttps: Boolean) -> Unit = { ipAddress, supportsHttps ->
                handleBonjourDiscoveryLegacy(ipAddress, ssid, password, supportsHttps, isWiFiOpen) { isSucceeded ->
                    sendPluginResult(isSucceeded = isSucceeded, callbackContext = callbackContext, reflectionId = reflectionId)
                    disconnectFromTemporarilyNetwork(context)
                }
            }
            // Only the first device found gets the credentials
            var isDeviceFound = false
            startBonjourDiscovery(context) { serviceJson, isLast ->
                if(!isLast && !isDeviceFound) {
                    isDeviceFound = true
                    try {
                        val jsonData = JSONObject(serviceJson)
                        // A service without an IP is sent to the factory address instead.
                        onDeviceReady(getCorrectIpAddress(jsonData.optString(ServiceDetails.IP.detail).takeIf { it.isNotEmpty() }), jsonData.optBoolean(ServiceDetails.SUPPORTS_HTTPS.detail))
                    } catch (ex: JSONException) {
                        Log.e(TAG, "[connectToNetwork] Invalid service data, cause: ${ex.localizedMessage}")
                    }
                }
            }
        }
        if(skipAccessPointConnection) {
            Log.d(TAG, "[connectToNetwork] Skipping access point connection, just making the configure call")
            configure()
            return
        }
        val connectListener = WifiUtils.withContext(context).connectWith(deviceName)
            .setTimeout(TimeUnit.SECONDS.toMillis(10))
        // The callback clears itself on first use, so a second success or failure from WifiUtils
        // does nothing.
        mWiFiConnectedCallback = { isConnected ->
            mWiFiConnectedCallback = null
            if (isConnected) {
                Log.d(TAG, "[connectToNetwork] Device connected to a WiFi network")
                configure()
            } else {
                Log.e(TAG, "[connectToNetwork] Not connected to any WiFi network")
                sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
                disconnectFromTemporarilyNetwork(context)
            }
        }
        connectListener.onConnectionResult(object : ConnectionSuccessListener {
              override fun success() {
                  Log.d(TAG, "[connectToNetwork] Connected successfully to network")
                  // getSsid without an argument reads through the constructor activity.
                  mWiFiConnectedCallback?.invoke(getSsid()?.contains(deviceName) ?: false)
              }

              override fun failed(errorCode: ConnectionErrorCode) {
                  Log.e(
                      TAG,
                      "[connectToNetwork] Connected failed to network, cause: $errorCode"
                  )
                  mWiFiConnectedCallback?.invoke(false)
              }
            }).start()
    }

    /**
     * Sends the hex-encoded SSID and password to the device as a command with channel 6, using
     * OPEN and NONE for an open network and WPA2PSK and AES otherwise. The call uses a 15-second
     * timeout, port 443 or 80 by supportsHttps and HIGH priority. completion gets true for any 2xx
     * response, false for failure or non-2xx; a null IP gives false at once.
     */
    internal fun handleBonjourDiscoveryLegacy(ipAddress: String?, ssid: String?, password: String?, supportsHttps : Boolean, isWiFiOpen : Boolean = false, useOldTls: Boolean = false, completion: ((isSucceeded : Boolean) -> Unit)) {
        Log.d(TAG, "[handleBonjourDiscoveryLegacy] IP address received: $ipAddress")
        if(ipAddress != null) {
            // Credentials are sent hex encoded
            val toHex: (String?) -> String = { value ->
                value?.toByteArray(Charsets.UTF_8)?.joinToString("") { "%02x".format(it) } ?: ""
            }
            // Example: an SSID of "ab" becomes "6162"; a null value becomes an empty string.
            val correctSsid = toHex(ssid)
            val encodedPwd = toHex(password)
            val url = "httpapi.asp?command=wlanConnectApEx:ssid=$correctSsid:ch=6:auth=${if(isWiFiOpen) "OPEN" else "WPA2PSK"}:encry=${if(isWiFiOpen) "NONE" else "AES"}:pwd=$encodedPwd:chext=1"
            makeRestfullCall(ipAddress, getPort(supportsHttps), url, 15, onOperationResult = { data ->
                completion(data != null) }, priority = PriorityLevel.HIGH, useOldTls = useOldTls)
        } else {
            Log.e(TAG, "[handleBonjourDiscoveryLegacy] Device was found but somehow we can't determine its IP address")
            completion(false)
        }
    }

    /**
     * Runs only with a context and below Android 10; the disconnect outcome is ignored.
     */
    internal fun disconnectFromTemporarilyNetwork(context: Context?) {
        // Disconnecting from network once that operations were made (Android < 10 support)
        if((context != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            WifiUtils.withContext(context).disconnect(object : DisconnectionSuccessListener {
                override fun success() {}
                override fun failed(errorCode: DisconnectionErrorCode) {}
            })
        }
    }

    /**
     * A null input gives null; other input goes through decodeHex.
     */
    fun decodeHexString(hexString: String?): String? {
        return if (hexString != null) decodeHex(hexString) else null
    }

    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Returns whether Bluetooth was already on; the enable request runs afterwards and does not
     * change the result. With a Cordova plugin the request goes through startActivityForResult
     * with code 3, so the answer reaches that plugin; otherwise it is started from the context. A
     * missing adapter gives false and still sends the request.
     */
    fun turnOnBluetooth(context: Context, cordova: CordovaPlugin?) : Boolean {
        mBluetoothAdapter = getBluetoothAdapter(context)
        val isEnabled = mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled
        if (!isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (cordova != null) {
                cordova.cordova?.startActivityForResult(cordova, intent, 3)
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "[turnOnBluetooth] WARNING! Bluetooth permission not provided")
                }
                context.startActivity(intent)
            }
        }
        return isEnabled
    }

    /**
     * Each read gives a new builder with 5-second connect and read timeouts.
     */
    private val safeOkHttpClientBuilder: OkHttpClient.Builder
        get() = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .addNetworkInterceptor(Interceptor { chain ->
                    val request = chain.request().newBuilder()
                    chain.proceed(request.build())
                })

    /**
     * Android 12 and later read the adapter from BluetoothManager, older versions use the default
     * adapter. A null context makes the cast throw, which the catch turns into null.
     */
    private fun getBluetoothAdapter(context: Context?): BluetoothAdapter? {
        return try {
            val mBluetoothManager =
                context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mBluetoothManager.adapter
            } else BluetoothAdapter.getDefaultAdapter())
        } catch (ignored: Exception) {
            null
        }
    }

    private fun serializeService(serviceInfo: NsdServiceInfo?, completion: (serialized: JSONObject, ipAddress: String) -> Unit) {
        val ip = serviceInfo?.host.toString()
        val nestedIp = ip.replace("/", "")
        val nestedJson = JSONObject()
        // The service is answered with its attributes, and in advanced mode with the device's data
        loadServiceAttributes(nestedJson, nestedIp, serviceInfo, ServiceAttributesCallback(nestedJson, this, { json, address ->
            serviceInfo?.let { service ->
                // The resolved service takes the place of the one found under the same name
                val index = mBonjourServicesFound.indexOfFirst { it.serviceName == service.serviceName }
                if(index < 0) mBonjourServicesFound.add(service) else mBonjourServicesFound[index] = service
            }
            completion.invoke(json, address)
        }, nestedIp, serviceInfo))
    }

    /**
     * Requests the player status over https on 443 by default or http on 80, and hands the answer
     * to PlayerStatusCallback. If the request cannot be built, such as for an invalid IP,
     * onDeviceData gets currentJson unchanged.
     */
    internal fun retrieveDeepDeviceData(currentJson: JSONObject, ip: String, useHttps: Boolean = true, onDeviceData: (json: JSONObject) -> Unit) {
        try {
            val requestBuilder = Request.Builder()
            var baseUrl = "http://$ip:80"
            if(useHttps)
                baseUrl = "https://$ip:443"
            mGenericOkHttpClient.newCall(requestBuilder.url("$baseUrl/$API_GET_PLAYER_STATUS_PATH").build())
                    .enqueue(PlayerStatusCallback(ip, onDeviceData, currentJson, this, requestBuilder, baseUrl))
        } catch(ex : Exception) {
            Log.e(TAG, "[retrieveDeepDeviceData] Cannot retrieve deep device data, cause: ${ex.localizedMessage}")
            onDeviceData(currentJson)
        }
    }

    /**
     * Without TXT attributes, HTTPS support is decided by a request to port 443: any HTTP response
     * means true, an IO failure false, and an invalid URL true. With attributes, only a security
     * value of exactly "https 3.0" counts; all values are added as UTF-8 text along with the
     * current SSID. The flag is also written into json, and the probe's completion runs on an
     * OkHttp thread.
     */
    private fun loadServiceAttributes(json:JSONObject, ip:String, serviceInfo: NsdServiceInfo?, completion: (attributes: JSONObject) -> Unit) {
        fun setHttpProtocol(isHttpsSupported: Boolean) {
            json.put(ServiceDetails.SUPPORTS_HTTPS.detail, isHttpsSupported)
            completion(JSONObject().put(ServiceDetails.SUPPORTS_HTTPS.detail, isHttpsSupported))
        }

        val attr = serviceInfo?.attributes
        // Without attributes the HTTPS support is checked with a request on port 443
        if(attr.isNullOrEmpty()) {
            try {
                mGenericOkHttpClient.newCall(Request.Builder().url("https://$ip:443").build()).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.d(TAG, "[serializeService] HTTPS not available on $ip")
                        setHttpProtocol(false)
                    }
                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                        setHttpProtocol(true)
                    }
                })
            } catch (ex: IllegalArgumentException) {
                Log.e(TAG, "[serializeService] Cannot perform network request, cause: ${ex.cause}")
                setHttpProtocol(true)
            }
        } else {
            val attributes = JSONObject()
            json.put(ServiceDetails.SUPPORTS_HTTPS.detail, attr["security"]?.toString(Charsets.UTF_8) == "https 3.0")
            attributes.put(ServiceDetails.SUPPORTS_HTTPS.detail, json.getBoolean(ServiceDetails.SUPPORTS_HTTPS.detail))
            attr.forEach { (key, value) -> attributes.put(key, value?.toString(Charsets.UTF_8)) }
            getSsid()?.let { ssid -> attributes.put(ServiceDetails.SSID.detail, ssid) }
            completion(attributes)
        }
    }

    @Throws(JSONException::class)
    private fun serializeUpnpDevice(device : UPnPDevice) : JSONObject {
        val jsonCast = JSONObject()
        // The InetAddress text starts with a slash, which is dropped to leave the bare IP.
        jsonCast.put(ServiceDetails.IP.detail, device.inetAddress.toString().replace("/", ""))
        jsonCast.put(ServiceDetails.HOST_NAME.detail, device.friendlyName)
        jsonCast.put(ServiceDetails.DESCRIPTION.detail, device.rawXml ?: "")
        return jsonCast
    }

    /**
     * Releases once when held; further acquires on a reference-counted lock stay held.
     */
    internal fun releaseMulticastLock() {
        mMulticastLock?.let {
            if(it.isHeld)
                mMulticastLock?.release()
        }
    }

    /* MARK - Plugin callbacks.
	 *******************************************************************************************************************************************************/
    fun sendError(callbackContext: CallbackContext?, reflectionId: String? = null) {
        // Same as a failed plain result: ERROR with the code -1.
        sendPluginResult(isSucceeded = false, callbackContext = callbackContext, reflectionId = reflectionId)
    }

    /**
     * Success sends OK with 0, failure ERROR with -1.
     */
    fun sendPluginResult(isSucceeded: Boolean = false, keepAlive: Boolean = false, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        val (status, message) = if (isSucceeded) {
            Pair(PluginResult.Status.OK, 0)
        } else {
            Pair(PluginResult.Status.ERROR, -1)
        }
        val pluginResult = PluginResult(status, message)
        pluginResult.keepCallback = keepAlive
        sendPluginResult(result = pluginResult, callbackContext = callbackContext, reflectionId = reflectionId)
    }

    /**
     * OK only when json is given and hasFailed is false; an error carries the json or an empty
     * object.
     */
    fun sendPluginResult(json: JSONObject? = null, hasFailed : Boolean = false, keepAlive : Boolean = false, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        val (status, message) = if (json != null && !hasFailed) {
            Pair(PluginResult.Status.OK, json)
        } else {
            Pair(PluginResult.Status.ERROR, json ?: JSONObject())
        }
        val pluginResult = PluginResult(status, message)
        pluginResult.keepCallback = keepAlive
        sendPluginResult(result = pluginResult, callbackContext = callbackContext, reflectionId = reflectionId)
    }

    /**
     * OK only when a message is given and hasFailed is false; an error carries the message or an
     * empty string.
     */
    fun sendPluginResult(message: String? = null, hasFailed : Boolean = false, keepAlive: Boolean = false, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        val (status, result) = if (message != null && !hasFailed) {
            Pair(PluginResult.Status.OK, message)
        } else {
            Pair(PluginResult.Status.ERROR, message ?: "")
        }
        val pluginResult = PluginResult(status, result)
        pluginResult.keepCallback = keepAlive
        sendPluginResult(result = pluginResult, callbackContext = callbackContext, reflectionId = reflectionId)
    }

    /**
     * Code 0 is OK; any other code is sent as ERROR with that code.
     */
    fun sendPluginResult(code: Int, keepAlive: Boolean = false, callbackContext: CallbackContext? = null, reflectionId: String? = null) {
        val (status, message) = if (code == 0) {
            Pair(PluginResult.Status.OK, code)
        } else {
            Pair(PluginResult.Status.ERROR, code)
        }
        val pluginResult = PluginResult(status, message)
        pluginResult.keepCallback = keepAlive
        sendPluginResult(result = pluginResult, callbackContext = callbackContext, reflectionId = reflectionId)
    }

    private fun sendPluginResult(result: PluginResult, callbackContext: CallbackContext?, reflectionId: String? = null) {
        // A null or already finished callback is skipped.
        if (callbackContext != null && !callbackContext.isFinished)
            callbackContext.sendPluginResult(result)
        // The reflection helper is notified even when no callback was given, with the id (possibly
        // null), keepCallback, whether the status is OK and the message.
        NetworkPlugin.ReflectionHelper.getInstance().notifyUsingReflection(reflectionId, result.keepCallback, result.status == PluginResult.Status.OK.ordinal, result.message)
    }

    /* MARK - Accessory & Services methods.
	    *******************************************************************************************************************************************************/
    internal fun setPluginReadyToResolve(isReady: Boolean) {
        // With the queue disabled the resolver always counts as ready.
        isReadyToResolve = if(isBonjourQueueEnabled) isReady else true
    }

    private fun getTcpHelperInstance() : TcpHelper {
        if(mTcpHelper == null)
            // Created on first use and kept for the life of this instance.
            mTcpHelper = TcpHelper(this)
        return mTcpHelper!!
    }

    /**
     * Example: "4142" gives "AB", since ISO-8859-1 maps each byte to one character; an odd length
     * or a non-hex pair such as "abc" returns the input unchanged.
     */
    private fun decodeHex(s: String) =
            try {
                require(s.length % 2 == 0) { "Must have an even length" }
                String(s.chunked(2)
                        .map { it.toInt(16).toByte() }
                        .toByteArray(), Charsets.ISO_8859_1)
            } catch (ex: Exception) { s }

    /**
     * A null IP falls back to the factory address.
     */
    internal fun getCorrectIpAddress(ipAddress: String?) : String = ipAddress ?: FACTORY_IP_ADDRESS

    /**
     * 443 for HTTPS, 80 otherwise.
     */
    private fun getPort(isHttpsEnabled : Boolean) = if(isHttpsEnabled) 443 else 80

    /**
     * Holds the arguments of a makeRestfullCall that had to wait; json is the body, xml the string
     * body and callback the callbackContext, replayed in the same order.
     */
    class RestRequest (
        val address: String? = null,
        val port: Int = 80,
        val url: String? = GENERIC_SOAP_PATH,
        val timeout: Int = 30,
        val httpsEnabled: Boolean = false,
        val headers: JSONObject? = null,
        val json: JSONObject? = null,
        val xml: String? = null,
        val priority: PriorityLevel = PriorityLevel.LOW,
        val method: RequestMethod? = null,
        val bodyType: String? = null,
        val reflectionId: String? = null,
        val useOldTls: Boolean = false,
        val callback: CallbackContext?,
        val operationResult: ((response: JSONObject?) -> Unit)? = null
    )
}
