/*
 * Exposes an Android app's network, discovery, permission and settings actions to two callers. One
 * is Cordova's JavaScript bridge, which enters through execute with a CallbackContext. The other
 * is a host bridge class reached through ReflectionHelper, whose calls carry a call id and get
 * their results back through reflective static calls. Most actions hand off to DiscoveryHelper,
 * TcpHelper or NetworkListener and report through the callback, the call id, or both. Permission
 * and settings flows are asynchronous: a request stores its pending callbacks in
 * mPermissionCallback and mGlobalCordovaCallback, or records a ReflectionRequest, and the answer
 * arrives later through onRequestPermissionResult, onActivityResult or onResumeReceived, each of
 * which resets the recorded request to NONE. Lifecycle hooks stop scans and TCP connections in
 * onStop, and reapply immersive mode and resume discovery in onResume.
 */
package com.belsaria.network

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belsaria.network.NetworkPlugin.ReflectionHelper.ReflectionRequest
import com.belsaria.network.nsd.ActionArguments
import com.belsaria.network.nsd.DiscoveryHelper
import com.belsaria.network.nsd.PriorityLevel
import com.belsaria.network.nsd.RequestMethod
import com.belsaria.network.nsd.ServiceTypes
import com.belsaria.network.tcp.TcpHelper
import com.belsaria.network.utils.NetworkListener
import com.belsaria.network.utils.Utils
import java.lang.reflect.Method
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class NetworkPlugin : CordovaPlugin() {
    /**
     * Counts startBonjourDiscovery calls in the current two-second window; each call posts a
     * delayed task that logs once the count is above 2 and then resets it to 0.
     */
    private var bonjourRequestsCount = 0

    /**
     * Helper kept from the last Bonjour or UPnP start and reused by the stop, getter, SSID and
     * connection calls; while it is null, the stop calls answer with ERROR_CODE and the getters do
     * nothing.
     */
    private var mDiscoveryHelper: DiscoveryHelper? = null
    /**
     * Created lazily by connectOverTcp on either entry path; send and close calls do nothing while
     * it is null.
     */
    private var mTcpHelper: TcpHelper? = null
    private var mNetworkListener: NetworkListener? = null
    private val mUtils = Utils()

    /**
     * Set by onStop and cleared by onResume; while it is true, startBonjourDiscovery refuses to
     * scan.
     */
    private var isInBackground = false
    /**
     * Set when a Bonjour start arrives in background and handed to DiscoveryHelper.onResume on the
     * next resume; onStop clears it, so only a start refused during the latest background period
     * is reported.
     */
    private var isBonjourScanReceivedWhileInBackground = false
    /**
     * Remembered by setImmersiveMode and reapplied on every onResume.
     */
    private var isImmersiveModeEnabled = false

    /**
     * SSID read by connectToNetwork just before it switches to another network.
     */
    private var mCurrentSsid: String? = null
    /**
     * Only one permission request can be pending: each request overwrites this field and
     * mGlobalCordovaCallback, and handlePermissionResult invokes whatever is stored when the
     * system answers.
     */
    private var mPermissionCallback: ((isGranted: Boolean) -> Unit)? = null
    /**
     * Cordova callback answered by an asynchronous permission or activity result; onActivityResult
     * clears it after answering.
     */
    private var mGlobalCordovaCallback: CallbackContext? = null

    /**
     * INTERNAL FUNCTIONS
     */

    override fun pluginInitialize() {
        super.pluginInitialize()
        Log.d(TAG, "[pluginInitialize] Plugin initialized")
        // Immersive mode starts enabled when the first component of mUtils.isAkuvoxTouch is true,
        // so the system UI is hidden from the first onResume on.
        isImmersiveModeEnabled = mUtils.isAkuvoxTouch.first
        // Loaded at start-up, so the shared helper has the app's activity whatever is called first
        DiscoveryHelper.getInstance(cordova.activity)
    }

    override fun onResume(multitasking: Boolean) {
        super.onResume(multitasking)
        Log.d(TAG, "[onResume] Network monitoring enabled? ${mNetworkListener?.isNetworkMonitoringRegistered() ?: false}")
        isInBackground = false
        // setImmersiveMode is re-run with no callback, so the stored system UI state is restored
        // each time the activity comes back.
        if (isImmersiveModeEnabled) {
            val args = JSONArray()
            args.put(isImmersiveModeEnabled)
            setImmersiveMode(args)
        }
        // Tells the helper whether a Bonjour start was refused while in background.
        mDiscoveryHelper?.onResume(isBonjourScanReceivedWhileInBackground)
    }

    override fun onStop() {
        super.onStop()
        isInBackground = true
        isBonjourScanReceivedWhileInBackground = false
        // Running Bonjour and UPnP scans are stopped when the activity stops; a REST request still
        // in flight is only logged, not cancelled.
        mDiscoveryHelper?.apply {
            if (isBonjourStarted) {
                stopBonjourDiscovery()
            }
            if (isUpnpStarted) {
                stopUpnpDiscovery()
            }
            if (isDoingNetworkRequest) {
                Log.d(
                    TAG,
                    "[onStop] WARNING, the plugin is doing a rest request while the app is in background"
                )
            }
        }
        // Every open TCP connection is closed on stop, so callers must reconnect through
        // connectOverTcp after resuming.
        mTcpHelper?.closeAllConnections()
    }

    /**
     * MAIN COMMANDS
     */

    @Throws(JSONException::class)
    override fun execute(
        action: String, args: JSONArray, callbackContext: CallbackContext
    ): Boolean {
        // Each known action returns true and answers through callbackContext later. Arguments are
        // read by position, and a missing or mistyped required entry throws JSONException out of
        // execute.
        when (action) {
            "startBonjourDiscovery" -> {
                val serviceType = args.getString(0)
                val enableAdvancedMode = args.getBoolean(1)
                // as? Int yields null for a non-integer entry such as 3.5 or JSON null, and a null
                // timeout is passed to DiscoveryHelper unchanged.
                val timeout = args.get(2) as? Int
                val skipWiFiChecks = args.getBoolean(3)
                val legacyModeEnabled = args.getBoolean(4)
                startBonjourDiscovery(
                    serviceType,
                    enableAdvancedMode,
                    timeout,
                    skipWiFiChecks,
                    legacyModeEnabled,
                    callbackContext
                )
                return true
            }
            "startUpnpDiscovery" -> {
                // Positions are keepSearchAlive, timeout and skipWifiChecks; the null activity
                // makes startUpnpDiscovery use cordova.activity.
                startUpnpDiscovery(
                    args.getBoolean(0),
                    args.getInt(1),
                    args.getBoolean(2),
                    null,
                    callbackContext
                )
                return true
            }
            "stopBonjourDiscovery" -> {
                stopBonjourDiscovery(callbackContext)
                return true
            }
            "stopUpnpDiscovery" -> {
                stopUpnpDiscovery(callbackContext)
                return true
            }
            "getDiscoveredBonjourServices" -> {
                getDiscoveredBonjourServices(callbackContext)
                return true
            }
            "getDiscoveredUpnpDevices" -> {
                getDiscoveredUpnpDevices(callbackContext)
                return true
            }
            "getCurrentSsid" -> {
                getCurrentSsid(callbackContext)
                return true
            }
            "searchNewDevices" -> {
                searchNewDevices(args, callbackContext)
                return true
            }
            "connectToNetwork" -> {
                val jsonConnection = args.getJSONObject(0)
                connectToNetwork(jsonConnection, callbackContext)
                return true
            }
            "isLocationEnabled" -> {
                isLocationEnabled(callbackContext)
                return true
            }
            "requestLocationPermission" -> {
                // Cordova callers have no activity argument, so the plugin's own activity is
                // passed.
                requestLocationPermission(callbackContext, cordova.activity)
                return true
            }
            "requestBluetoothPermission" -> {
                requestBluetoothPermission(callbackContext, cordova.activity)
                return true
            }
            "turnOnBluetooth" -> {
                turnOnBluetooth(callbackContext)
                return true
            }
            "openLocationSettings" -> {
                openLocationSettings(callbackContext)
                return true
            }
            "openWiFiSettings" -> {
                openWiFiSettings(callbackContext)
                return true
            }
            "makeRestfullCall" -> {
                makeRestfullCall(args, callbackContext)
                return true
            }
            "registerNetworkListener" -> {
                // args[0] selects registering (true) or unregistering (false) the network
                // listener.
                registerNetworkListener(args.getBoolean(0), cordova.activity, callbackContext)
                return true
            }
            "connectOverTcp" -> {
                connectOverTcp(args, callbackContext)
                return true
            }
            "sendMessageOverTcp" -> {
                sendMessageOverTcp(args.getString(0), args.getString(1), callbackContext)
                return true
            }
            "closeTcpConnection" -> {
                closeTcpConnection(args.getString(0), callbackContext)
                return true
            }
            "decodeHexString" -> {
                decodeHexString(args.getString(0), callbackContext)
                return true
            }
            "suggestNetwork" -> {
                suggestNetwork(
                    args.getString(0),
                    args.getString(1),
                    cordova.activity,
                    callbackContext
                )
                return true
            }
            "setImmersiveMode" -> {
                setImmersiveMode(args, callbackContext)
                return true
            }
            "isTouch" -> {
                isTouch(callbackContext)
                return true
            }
        }
        // Returning false lets Cordova report the action as invalid to the JavaScript caller.
        Log.e(TAG, "[execute] Unknown command received")
        return false
    }

    /**
     * DISCOVERY HELPERS
     */

    @JvmOverloads
    private fun startBonjourDiscovery(
        serviceType: String,
        advancedMode: Boolean = false,
        timeout: Int? = null,
        skipWiFiChecks: Boolean = true,
        legacyModeEnabled: Boolean = true,
        callbackContext: CallbackContext? = null,
        activity: Activity = cordova.activity,
        receivedCallId: String? = null
    ) {
        // A start in background is refused, and the flag is set so onResume can report it. The
        // failure is sent only if a helper already exists; otherwise the caller gets no answer.
        if (isInBackground) {
            Log.e(
                TAG,
                "[startBonjourDiscovery] Practice disallowed, you can't start a bonjour discovery if you are in background!"
            )
            isBonjourScanReceivedWhileInBackground = true
            mDiscoveryHelper?.sendPluginResult(
                false, callbackContext = callbackContext, reflectionId = receivedCallId
            )
            return
        }
        // The existing helper is reused so discovered services and listeners carry over; a newly
        // built one is stored at the end even when the WiFi check stops the scan.
        val discoveryHelper = mDiscoveryHelper ?: DiscoveryHelper(activity)
        Log.d(TAG, "[startBonjourDiscovery] Advanced mode enabled? $advancedMode")
        // Example: three starts within two seconds raise the count to 3. The first delayed task
        // sees 3 > 2, logs and resets the count to 0, so the tasks posted later in that burst see
        // a smaller value.
        bonjourRequestsCount++
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({
            if (bonjourRequestsCount > 2) {
                Log.e(
                    TAG,
                    "[startBonjourDiscovery] Too many bonjour requests made in less than 2 seconds, this can seriously case problems. Those scan are necessary?"
                )
            }
            bonjourRequestsCount = 0
        }, TimeUnit.SECONDS.toMillis(2))
        var startScan = true
        // WiFi state is checked only when skipWiFiChecks is false; the default is to skip the
        // check.
        if (!discoveryHelper.isWiFiEnabled() && !skipWiFiChecks) {
            startScan = false
            Log.e(TAG, "[startBonjourDiscovery] WiFi is off, cannot search for devices")
            discoveryHelper.sendError(callbackContext, receivedCallId)
        }
        if (startScan) {
            // The listener is registered before the scan starts so early results have a receiver.
            discoveryHelper.registerDiscoveryListener()
            // valueOf throws for a name with no match, so an unknown serviceType falls back to
            // ServiceTypes.LINK_PLAY instead of failing the call.
            val serviceTypeEnum = try {
                ServiceTypes.valueOf(serviceType)
            } catch (ex: Exception) {
                ServiceTypes.LINK_PLAY
            }
            discoveryHelper.startBonjourDiscovery(
                serviceTypeEnum,
                timeout,
                advancedMode,
                legacyModeEnabled,
                activity,
                callbackContext,
                receivedCallId
            )
        }
        // Stored even when no scan started, so later stop and getter calls find this helper.
        mDiscoveryHelper = discoveryHelper
    }

    @JvmOverloads
    private fun stopBonjourDiscovery(
        callbackContext: CallbackContext? = null, receivedCallId: String? = null
    ) {
        // Without a prior start there is nothing to stop; only the Cordova caller is told, and a
        // reflection call id gets no answer here.
        if (mDiscoveryHelper == null) {
            Log.e(
                TAG, "[stopBonjourDiscovery] Cannot stop the discovery, have you started a scan before?"
            )
            callbackContext?.error(ERROR_CODE)
            return
        }
        mDiscoveryHelper?.apply {
            // The callback is handed to the helper first; the stop outcome is then reported, and
            // only afterwards is the discovery listener unregistered.
            bonjourCallback = callbackContext
            sendPluginResult(
                if (stopBonjourDiscovery()) SUCCESS_CODE else ERROR_CODE,
                callbackContext = callbackContext,
                reflectionId = receivedCallId
            )
            unregisterListener()
        }
    }

    private fun startUpnpDiscovery(
        keepSearchAlive: Boolean = false,
        timeout: Int = 10,
        skipWifiChecks: Boolean = true,
        activity: Activity? = null,
        callbackContext: CallbackContext
    ) {
        // Every UPnP start builds a fresh helper, which replaces mDiscoveryHelper at the end, so
        // Bonjour state held by the previous helper is no longer reachable from this plugin.
        val discoveryHelper = DiscoveryHelper(activity ?: cordova.activity)
        var startScan = true
        if (!discoveryHelper.isWiFiEnabled() && !skipWifiChecks) {
            startScan = false
            Log.e(TAG, "[startBonjourDiscovery] WiFi is off, cannot search for devices")
            discoveryHelper.sendError(callbackContext)
        }
        if (startScan) {
            discoveryHelper.upnpCallback = callbackContext
            // keepSearchAlive is passed as enablePerpetualMode.
            discoveryHelper.startUpnpDiscovery(callbackContext, enablePerpetualMode = keepSearchAlive)
            // A timeout of 0 leaves the search running until stopUpnpDiscovery is called. Any
            // other value counts seconds, and a stop runs on the main looper after that delay.
            if (timeout != 0) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { discoveryHelper.stopUpnpDiscovery(callbackContext) },
                    TimeUnit.SECONDS.toMillis(timeout.toLong())
                )
            }
        }
        mDiscoveryHelper = discoveryHelper
    }

    private fun stopUpnpDiscovery(callbackContext: CallbackContext) {
        // Copied into a local so the null check and the call see the same helper.
        val discoveryHelper = mDiscoveryHelper
        if (discoveryHelper == null) {
            Log.e(
                TAG, "[stopUpnpDiscovery] Cannot stop the discovery, have you started a scan before?"
            )
            callbackContext.error(ERROR_CODE)
        } else {
            discoveryHelper.stopUpnpDiscovery(callbackContext)
        }
    }

    @Throws(JSONException::class)
    private fun connectOverTcp(args: JSONArray, callbackContext: CallbackContext) {
        // The helper persists across calls, so connections opened here can be reached by IP
        // address from later send and close calls.
        if (mTcpHelper == null) {
            mTcpHelper = TcpHelper()
        }
        // Positions are IP address, port and timeout.
        mTcpHelper?.connectOverTcp(
            args.getString(0), args.getInt(1), args.getInt(2), callbackContext, null, true
        )
    }

    private fun sendMessageOverTcp(
        ipAddress: String, jsonMessage: String?, callbackContext: CallbackContext
    ) {
        // Does nothing when no connection was ever opened, leaving callbackContext unanswered.
        mTcpHelper?.sendMessageOverTcp(ipAddress, jsonMessage, callbackContext)
    }

    private fun closeTcpConnection(
        ipAddress: String, callbackContext: CallbackContext
    ) {
        mTcpHelper?.closeTcpConnection(ipAddress, callbackContext)
    }

    /**
     *  GETTERS
     */

    @JvmOverloads
    private fun getDiscoveredBonjourServices(
        callbackContext: CallbackContext? = null,
        receivedCallId: String? = null
    ) {
        // Reports only what the current helper has collected; with no helper the call does
        // nothing.
        mDiscoveryHelper?.getDiscoveredBonjourServices(callbackContext, receivedCallId)
    }

    @Throws(JSONException::class)
    private fun getDiscoveredUpnpDevices(callbackContext: CallbackContext) {
        // Same rule as the Bonjour getter: with no helper, no result is sent.
        mDiscoveryHelper?.getDiscoveredUpnpDevices(callbackContext)
    }

    @JvmOverloads
    @Throws(JSONException::class)
    private fun makeRestfullCall(
        arguments: JSONArray,
        callbackContext: CallbackContext? = null,
        receivedCallId: String? = null
    ) {
        // Uses the shared DiscoveryHelper instance rather than mDiscoveryHelper, so REST calls
        // work before any scan has run.
        val discoveryHelper = DiscoveryHelper.getInstance()
        // Positional layout: 0 IP, 1 port, 2 body, 3 timeout, 4 HTTPS flag, 5 headers, 6 params, 7
        // message, 8 priority, 9 method, 10 path. Entries 0, 1, 2 and 7 are required and throw
        // JSONException when absent.
        val ipAddress = arguments.getString(0)
        val port = arguments.getInt(1)
        val requestBody = arguments.getString(2)
        // Timeout defaults to 5 when entry 3 is missing or not numeric.
        val timeout = try {
            arguments.getInt(3)
        } catch (ignore: JSONException) {
            5
        }
        // Without an explicit flag, HTTPS is inferred from the port: port 443 gives true and port
        // 80 gives false.
        val isHttpsEnabled = try {
            arguments.getBoolean(4)
        } catch (ignore: JSONException) {
            try {
                arguments.getInt(1) == 443
            } catch (ignore: JSONException) {
                false
            }
        }
        // Headers and params are optional; a missing entry or one that is not an object becomes
        // null.
        val requestHeader: JSONObject? = try {
            arguments.getJSONObject(5)
        } catch (ignore: JSONException) {
            null
        }
        val requestParams: JSONObject? = try {
            arguments.getJSONObject(6)
        } catch (ignore: JSONException) {
            null
        }
        val message = arguments.getString(7)
        // Names are uppercased with Locale.ROOT so casing does not follow device-locale rules, and
        // "low" matches LOW. An unknown priority falls back to LOW and an unknown method to null.
        val priorityLevel = try {
            PriorityLevel.valueOf(arguments.getString(8).uppercase(Locale.ROOT))
        } catch (ignore: Exception) {
            PriorityLevel.LOW
        }
        val method = try {
            RequestMethod.valueOf(arguments.getString(9).uppercase(Locale.ROOT))
        } catch (ignore: Exception) {
            null
        }
        val path = try {
            if (arguments.isNull(10)) null else arguments.getString(10)
        } catch (ignore: JSONException) {
            null
        }
        discoveryHelper.makeRestfullCall(
            ipAddress,
            port,
            path ?: requestBody,
            timeout,
            isHttpsEnabled,
            requestHeader,
            requestParams,
            message,
            callbackContext,
            priority = priorityLevel,
            method = method,
            reflectionId = receivedCallId
        )
    }

    @JvmOverloads
    private fun getCurrentSsid(
        callbackContext: CallbackContext? = null,
        activity: Activity = cordova.activity,
        receivedCallId: String? = null
    ): String? {
        val reflectionHelperInstance = ReflectionHelper.getInstance()
        // With Cordova, its own permission check is used; on the reflection path cordova is null
        // and ContextCompat checks the given activity. Both FINE and COARSE location must be
        // granted.
        val isLocationPermissionGranted = if (cordova != null) {
            cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && cordova.hasPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
        if (isLocationPermissionGranted) {
            // Prefers the helper from the last scan, else the shared instance.
            val currentSsid = (mDiscoveryHelper ?: DiscoveryHelper.getInstance()).getSsid(activity)
            if (currentSsid != null) {
                // Both channels are notified: the Cordova callback if one was given, and the
                // bridge with the call id; which one is absent depends on the entry path.
                callbackContext?.success(currentSsid)
                reflectionHelperInstance.notifyUsingReflection(
                    id = receivedCallId,
                    succeeded = true,
                    message = currentSsid
                )
            } else {
                callbackContext?.error(ERROR_CODE)
                reflectionHelperInstance.notifyUsingReflection(
                    id = receivedCallId,
                    succeeded = false,
                    message = ERROR_CODE.toString()
                )
            }
            // Returned so connectToNetwork can store the SSID; every failure path returns null.
            return currentSsid
        } else {
            Log.e(
                TAG,
                "[getCurrentSsid] Location permission not granted, unable to retrieve the current connected SSID"
            )
            callbackContext?.error(ERROR_CODE)
            reflectionHelperInstance.notifyUsingReflection(
                id = receivedCallId,
                succeeded = false,
                message = ERROR_CODE.toString()
            )
        }
        return null
    }

    /**
     * DEVICE ACTIONS
     */

    @JvmOverloads
    private fun searchNewDevices(
        args: JSONArray,
        callbackContext: CallbackContext? = null,
        activity: Activity = cordova.activity,
        receivedCallId: String? = null
    ) {
        // Runs a permission chain: location first, then Bluetooth, then the device search. A
        // denial at either step ends with ERROR_CODE to the caller.
        val discoveryHelper = DiscoveryHelper.getInstance()
        // callbackContext is null on both permission requests, so the intermediate grants never
        // answer the JavaScript call; only the final search result or an error does.
        requestLocationPermission(
            activity = activity,
            permissionCallback = { isGranted: Boolean ->
                if (isGranted) {
                    // This request replaces the mPermissionCallback and mGlobalCordovaCallback
                    // stored by the location request, which is why it is started only from inside
                    // the location callback.
                    requestBluetoothPermission(
                        activity = activity,
                        permissionCallback = { isBluetoothPermissionGranted: Boolean ->
                            if (isBluetoothPermissionGranted) {
                                // args[0], when present, is an object with the timeout under
                                // ActionArguments.TIMEOUT and an optional "manufacturer" string;
                                // missing parts keep the defaults of 5 and the preset manufacturer
                                // value.
                                var arguments: JSONObject
                                var timeout = 5
                                try {
                                    arguments = args.getJSONObject(0)
                                } catch (ignore: JSONException) {
                                    arguments = JSONObject()
                                    arguments.put(ActionArguments.TIMEOUT.argument, timeout)
                                }
                                try {
                                    timeout = arguments.getInt(ActionArguments.TIMEOUT.argument)
                                } catch (ignore: JSONException) {
                                }
                                // The search is given the activity's base context rather than the
                                // activity itself.
                                val context = activity.baseContext
                                var manufacturer = "005002000000b82d2815296108"
                                try {
                                    manufacturer = arguments.getString("manufacturer")
                                } catch (ignore: JSONException) {
                                }
                                discoveryHelper.findNewDevices(
                                    context,
                                    timeout,
                                    manufacturer,
                                    callbackContext,
                                    reflectionId = receivedCallId
                                )
                            } else {
                                Log.e(TAG, "[searchNewDevices] Bluetooth permission not granted")
                                // A Bluetooth denial is reported with the same ERROR_CODE as a
                                // location denial.
                                discoveryHelper.sendPluginResult(
                                    ERROR_CODE,
                                    callbackContext = callbackContext,
                                    reflectionId = receivedCallId
                                )
                            }
                        },
                        callbackContext = null,
                        receivedCallId = receivedCallId
                    )
                } else {
                    Log.e(TAG, "[searchNewDevices] Location permission not granted")
                    discoveryHelper.sendPluginResult(
                        ERROR_CODE,
                        callbackContext = callbackContext,
                        reflectionId = receivedCallId
                    )
                }
            },
            callbackContext = null,
            receivedCallId = receivedCallId
        )
    }

    @JvmOverloads
    @Throws(JSONException::class)
    private fun connectToNetwork(
        args: JSONObject,
        callbackContext: CallbackContext? = null,
        activity: Activity? = null,
        receivedCallId: String? = null
    ) {
        val discoveryHelper = mDiscoveryHelper ?: DiscoveryHelper.getInstance()
        val conActivity = activity ?: cordova.activity
        // NAME, SSID and PASSWORD are required keys; a missing one throws JSONException before
        // anything is sent.
        val manufacturer = args.getString(ActionArguments.NAME.argument)
        val ssid = args.getString(ActionArguments.SSID.argument)
        val password = args.getString(ActionArguments.PASSWORD.argument)
        // The open-network and skip-access-point flags default to false when absent or not
        // boolean.
        val isWiFiOpen = try {
            args.getBoolean(ActionArguments.IS_WIFI_OPEN.argument)
        } catch (ignore: JSONException) {
            false
        }
        val skipAccessPointConnection = try {
            args.getBoolean(ActionArguments.SKIP_ACCESS_POINT_CONNECTION.argument)
        } catch (ignore: JSONException) {
            false
        }
        // The SSID in use before the switch is saved; getCurrentSsid is called without a callback
        // or call id, so it only returns the value.
        mCurrentSsid = getCurrentSsid(activity = conActivity)
        // From API 29 (Q) the network suggestion route is used and its boolean outcome is mapped
        // here to SUCCESS_CODE or ERROR_CODE; older versions take the connectToNetwork route,
        // which receives callbackContext directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            discoveryHelper.suggestNetworkConnection(
                manufacturer,
                ssid,
                password,
                isWiFiOpen = isWiFiOpen,
                skipAccessPointConnection = skipAccessPointConnection,
                context = conActivity,
                reflectionId = receivedCallId
            ) { isSuccess: Boolean ->
                discoveryHelper.sendPluginResult(
                    if (isSuccess) SUCCESS_CODE else ERROR_CODE,
                    callbackContext = callbackContext,
                    reflectionId = receivedCallId
                )
            }
        } else {
            discoveryHelper.connectToNetwork(
                manufacturer,
                ssid,
                password,
                isWiFiOpen = isWiFiOpen,
                skipAccessPointConnection = skipAccessPointConnection,
                context = conActivity,
                callbackContext = callbackContext,
                reflectionId = receivedCallId
            )
        }
    }

    @JvmOverloads
    private fun suggestNetwork(
        ssid: String?,
        password: String?,
        activity: Activity,
        callbackContext: CallbackContext? = null,
        receivedCallId: String? = null
    ) {
        // Prefers the helper from the last scan, else the shared instance; the helper receives the
        // callback and call id directly.
        val discoveryHelper = mDiscoveryHelper ?: DiscoveryHelper.getInstance()
        discoveryHelper.suggestNetworkConnection(
            ssid,
            password,
            activity,
            callbackContext,
            reflectionId = receivedCallId
        )
    }

    private fun decodeHexString(hexedString: String?, callbackContext: CallbackContext) {
        val discoveryHelper = DiscoveryHelper.getInstance()
        // A null result from the helper is reported as ERROR_CODE; otherwise the decoded text goes
        // to the caller.
        val decodedString = discoveryHelper.decodeHexString(hexedString)
        if (decodedString != null) {
            callbackContext.success(decodedString)
        } else {
            discoveryHelper.sendPluginResult(ERROR_CODE, callbackContext = callbackContext)
        }
    }

    @JvmOverloads
    private fun isLocationEnabled(
        callbackContext: CallbackContext? = null,
        activity: Activity? = null,
        receivedCallId: String? = null
    ) {
        val discoveryHelper = DiscoveryHelper.getInstance()
        // Reflection callers pass their activity; Cordova callers fall back to cordova.context.
        val context = activity ?: cordova.context
        discoveryHelper.sendPluginResult(
            if (discoveryHelper.isLocationEnabled(context)) SUCCESS_CODE else ERROR_CODE,
            callbackContext = callbackContext,
            reflectionId = receivedCallId
        )
    }

    @JvmOverloads
    private fun registerNetworkListener(
        register: Boolean,
        activity: Activity? = null,
        callbackContext: CallbackContext? = null,
        receivedCallId: String? = null
    ) {
        try {
            // The listener is built once, from the shared DiscoveryHelper, and kept for later
            // register and unregister calls.
            if (mNetworkListener == null) {
                val discoveryInstance = DiscoveryHelper.getInstance(activity)
                mNetworkListener = NetworkListener.getInstance(discoveryInstance)
            }
            if (register) {
                mNetworkListener?.registerNetworkListener(
                    activity ?: cordova.activity,
                    callbackContext,
                    receivedCallId
                )
            } else {
                // Unregistering does not need an activity, only the callback and call id.
                mNetworkListener?.unregisterNetworkListener(callbackContext, receivedCallId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(
                TAG,
                "[registerNetworkListener] Cannot register network listener, cause: ${e.cause}"
            )
            callbackContext?.error(ERROR_CODE)
        }
    }

    /**
     * PERMISSION AND RELATED SETTINGS ACTIONS
     */

    @JvmOverloads
    private fun requestLocationPermission(
        callbackContext: CallbackContext? = null,
        activity: Activity,
        receivedCallId: String? = null,
        permissionCallback: ((Boolean) -> (Unit))? = null
    ) {
        // When mUtils.isZykronix is true and the SDK is exactly API 23 (M), no request is made and
        // success is reported at once, through the helper if one exists, else directly to
        // callbackContext.
        if (mUtils.isZykronix && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            mDiscoveryHelper?.sendPluginResult(
                true, callbackContext = callbackContext, reflectionId = receivedCallId
            ) ?: callbackContext?.success()
        } else {
            // Stored before the request so handlePermissionResult can find them when the system
            // answers.
            mPermissionCallback = permissionCallback
            mGlobalCordovaCallback = callbackContext
            val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            if (cordova != null) {
                // With Cordova, the answer arrives in onRequestPermissionResult under
                // LOCATION_REQUEST_CODE.
                cordova.setActivityResultCallback(this)
                cordova.requestPermissions(this, LOCATION_REQUEST_CODE, permissions)
            } else {
                Log.d(TAG, "[requestLocationPermission] Using default permission handling")
                // On the reflection path the pending request is recorded, so
                // onPermissionAndResumeReceived knows what to check when the host reports the next
                // resume.
                val instance = ReflectionHelper.getInstance()
                instance.request = ReflectionRequest.REQUEST_LOCATION_PERMISSION
                val isLocationGranted = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (isLocationGranted) {
                    Log.d(TAG, "[requestLocationPermission] Location permission already granted")
                    // Already granted: the permission callback runs at once, and no request or
                    // bridge notice is sent.
                    mPermissionCallback?.invoke(true)
                } else {
                    Log.e(
                        TAG,
                        "[requestLocationPermission] Location permission NOT granted, requesting it"
                    )
                    ActivityCompat.requestPermissions(activity, permissions, LOCATION_REQUEST_CODE)
                    // The bridge's permission method gets only the call id; the actual grant is
                    // checked later in onPermissionAndResumeReceived.
                    instance.notifyUsingReflection(
                        id = receivedCallId,
                        message = null,
                        permissionResultMethod = REFLECTION_PERMISSION_RESULT
                    )
                }
            }
        }
    }

    @JvmOverloads
    private fun requestBluetoothPermission(
        callbackContext: CallbackContext? = null,
        activity: Activity,
        receivedCallId: String? = null,
        permissionCallback: ((Boolean) -> (Unit))? = null
    ) {
        val discoveryHelper = DiscoveryHelper.getInstance()
        mPermissionCallback = permissionCallback
        mGlobalCordovaCallback = callbackContext
        if (cordova != null) {
            cordova.setActivityResultCallback(this)
            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31 (S).
            // Below that nothing needs asking, so success goes to the permission callback if there
            // is one, else to callbackContext.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val bluetoothPermissions = arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
                )
                cordova.requestPermissions(this, BLUETOOTH_REQUEST_CODE, bluetoothPermissions)
            } else if (permissionCallback != null) {
                permissionCallback(true)
            } else {
                discoveryHelper.sendPluginResult(
                    SUCCESS_CODE, callbackContext = callbackContext
                )
            }
        } else {
            Log.d(
                TAG, "[requestBluetoothPermission] Using default permission handling"
            )
            val instance = ReflectionHelper.getInstance()
            instance.request = ReflectionRequest.REQUEST_BLUETOOTH_PERMISSION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Here the permission counts as held when either SCAN or CONNECT is granted, while
                // onPermissionAndResumeReceived requires both.
                val isBluetoothGranted = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
                if (isBluetoothGranted) {
                    Log.d(
                        TAG, "[requestBluetoothPermission] Bluetooth permission already granted"
                    )
                    mPermissionCallback?.invoke(true)
                } else {
                    Log.e(
                        TAG,
                        "[requestBluetoothPermission] Location permission NOT granted, requesting it"
                    )
                    val permissions = arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
                    )
                    // Sent with LOCATION_REQUEST_CODE; on this path the answer is read in
                    // onPermissionAndResumeReceived, not through the request code.
                    ActivityCompat.requestPermissions(activity, permissions, LOCATION_REQUEST_CODE)
                    instance.notifyUsingReflection(
                        id = receivedCallId,
                        message = null,
                        permissionResultMethod = REFLECTION_PERMISSION_RESULT
                    )
                }
            } else {
                // Below API 31 the permission callback is invoked with true at once.
                mPermissionCallback?.invoke(true)
            }
        }
    }

    @JvmOverloads
    private fun turnOnBluetooth(
        callbackContext: CallbackContext? = null,
        activity: Activity? = null,
        receivedCallId: String? = null
    ) {
        // Kept for onActivityResult, which answers the enable request
        mGlobalCordovaCallback = callbackContext
        val discoveryHelper = DiscoveryHelper.getInstance()
        val context = activity ?: cordova.context
        // pluginInstance is null when cordova is null. Otherwise, reading it registers this plugin
        // as the activity result receiver, and onActivityResult handles
        // TURN_ON_BLUETOOTH_REQUEST_CODE.
        if (discoveryHelper.turnOnBluetooth(context, pluginInstance)) {
            discoveryHelper.sendPluginResult(
                SUCCESS_CODE, callbackContext = callbackContext, reflectionId = receivedCallId
            )
        } else if (cordova == null) {
            val instance = ReflectionHelper.getInstance()
            instance.request = ReflectionRequest.TURN_ON_BLUETOOTH
            instance.notifyUsingReflection(
                id = receivedCallId,
                message = null,
                permissionResultMethod = REFLECTION_PERMISSION_RESULT
            )
        }
    }

    @JvmOverloads
    private fun openLocationSettings(
        callbackContext: CallbackContext? = null,
        activity: Activity? = null,
        receivedCallId: String? = null
    ) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // A non-null activity marks the reflection path: the request is recorded and the bridge
        // told before the settings screen opens, and the next onResumeReceived reports success.
        if (activity != null) {
            val instance = ReflectionHelper.getInstance()
            instance.request = ReflectionRequest.OPEN_LOCATION_SETTINGS
            instance.notifyUsingReflection(
                id = receivedCallId,
                message = null,
                permissionResultMethod = REFLECTION_PERMISSION_RESULT
            )
            activity.startActivity(intent)
        } else {
            // With Cordova the screen is started for a result, which onActivityResult handles
            // under TURN_ON_LOCATION_REQUEST_CODE.
            cordova.startActivityForResult(pluginInstance, intent, TURN_ON_LOCATION_REQUEST_CODE)
        }
        Log.d(TAG, "[openLocationSettings] Reflection identifier: $receivedCallId")
        // Set after starting the activity; the result arrives only once the settings screen
        // returns.
        mGlobalCordovaCallback = callbackContext
    }

    @JvmOverloads
    private fun openWiFiSettings(
        callbackContext: CallbackContext? = null,
        activity: Activity? = null,
        receivedCallId: String? = null
    ) {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        if (activity != null) {
            val instance = ReflectionHelper.getInstance()
            instance.request = ReflectionRequest.OPEN_WIFI_SETTINGS
            instance.notifyUsingReflection(
                id = receivedCallId,
                message = null,
                permissionResultMethod = REFLECTION_PERMISSION_RESULT
            )
            activity.startActivity(intent)
        } else {
            // Uses the same TURN_ON_LOCATION_REQUEST_CODE as openLocationSettings, so the WiFi
            // screen's result is reported by the same branch of onActivityResult.
            cordova.startActivityForResult(pluginInstance, intent, TURN_ON_LOCATION_REQUEST_CODE)
        }
        Log.d(TAG, "[openWiFiSettings] Reflection identifier: $receivedCallId")
        mGlobalCordovaCallback = callbackContext
    }

    private fun setImmersiveMode(args: JSONArray, callbackContext: CallbackContext? = null) {
        // A missing or non-boolean args[0] means false, which shows the system UI.
        var isImmersive = false
        try {
            isImmersive = args.getBoolean(0)
        } catch (ignore: Exception) {
        }
        val activity = cordova.activity
        if (isImmersive) {
            mUtils.hideSystemUI(activity, null)
        } else {
            mUtils.showSystemUI(activity, null)
        }
        // Remembered so onResume can reapply it.
        isImmersiveModeEnabled = isImmersive
        callbackContext?.success(SUCCESS_CODE)
    }

    @Throws(JSONException::class)
    private fun isTouch(callbackContext: CallbackContext) {
        val isZykronix = mUtils.isZykronix
        // isAkuvoxTouch is a pair of a flag and a second pair, whose components are sent as
        // "flavour" and "model"; those two keys appear only when the flag is true.
        val akuvoxTouch = mUtils.isAkuvoxTouch
        val isAkuvox = akuvoxTouch.first
        val akuvoxModel = akuvoxTouch.second
        val currentDeviceTouch = JSONObject()
        currentDeviceTouch.put("isZykronixTouch", isZykronix)
        currentDeviceTouch.put("isAkuvoxTouch", isAkuvox)
        if (isAkuvox) {
            currentDeviceTouch.put("flavour", akuvoxModel.first)
            currentDeviceTouch.put("model", akuvoxModel.second)
        }
        callbackContext.success(currentDeviceTouch)
    }

    /**
     * INTERNAL UTILS
     */

    @Deprecated(
        message = "Deprecated in Java",
        replaceWith = ReplaceWith(
            "super.onRequestPermissionResult(requestCode, permissions, grantResults)",
            "org.apache.cordova.CordovaPlugin"
        )
    )
    @Throws(JSONException::class)
    override fun onRequestPermissionResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray?
    ) {
        // Cordova's default handling runs first; then the request codes this plugin uses are
        // resolved.
        super.onRequestPermissionResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            TURN_ON_LOCATION_REQUEST_CODE -> {
                // For the settings screens, RESULT_CANCELED is reported as success and any other
                // code as error.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mGlobalCordovaCallback?.success(SUCCESS_CODE)
                } else {
                    mGlobalCordovaCallback?.error(ERROR_CODE)
                }
                // Cleared so a later result cannot answer the same call twice.
                mGlobalCordovaCallback = null
                setBackReflectionRequest()
            }
            TURN_ON_BLUETOOTH_REQUEST_CODE -> {
                // For Bluetooth, RESULT_CANCELED is reported as error and any other code as
                // success.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mGlobalCordovaCallback?.error(ERROR_CODE)
                } else {
                    mGlobalCordovaCallback?.success(SUCCESS_CODE)
                }
                mGlobalCordovaCallback = null
                setBackReflectionRequest()
            }
        }
    }

    private fun handlePermissionResult(requestCode: Int, grantResults: IntArray?) {
        when (requestCode) {
            BLUETOOTH_REQUEST_CODE, LOCATION_REQUEST_CODE -> {
                val discoveryInstance = DiscoveryHelper.getInstance()
                // The permission callback runs before the Cordova result is sent. If that callback
                // starts another request, as searchNewDevices does, mGlobalCordovaCallback has
                // already been replaced when the result is sent, so the result goes to the
                // replacement.
                val sendPluginResult = { result: Int ->
                    mPermissionCallback?.invoke(result == SUCCESS_CODE)
                    discoveryInstance.sendPluginResult(
                        result,
                        keepAlive = true,
                        callbackContext = mGlobalCordovaCallback
                    )
                }
                // Both requests ask for exactly two permissions, and both entries must be granted.
                // For example [0, 0] gives success, while [0, -1] or an empty array from an
                // interrupted dialog gives ERROR_CODE.
                if (grantResults != null && grantResults.size >= 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "[onRequestPermissionsResult] Location permission granted")
                        sendPluginResult(SUCCESS_CODE)
                    } else {
                        Log.e(TAG, "[onRequestPermissionsResult] Location permission NOT granted")
                        sendPluginResult(ERROR_CODE)
                    }
                } else {
                    Log.e(TAG, "[onRequestPermissionsResult] No grant result received")
                    sendPluginResult(ERROR_CODE)
                }
                // Also resets the ReflectionRequest on the Cordova path, so a stale request cannot
                // be picked up later by onPermissionAndResumeReceived.
                setBackReflectionRequest()
            }
        }
    }

    /**
     * A getter with a side effect: each read registers this plugin for activity results when
     * cordova is set, and returns null when it is not.
     */
    private val pluginInstance: CordovaPlugin?
        get() {
            var pluginInstance: CordovaPlugin? = null
            if (cordova != null) {
                pluginInstance = this
                cordova.setActivityResultCallback(pluginInstance)
            }
            return pluginInstance
        }

    /**
     * REFLECTION
     */
    private fun setBackReflectionRequest() {
        // NONE makes the next onPermissionAndResumeReceived treat the resume as an ordinary one.
        ReflectionHelper.getInstance().request = ReflectionRequest.NONE
    }

    /**
     * Entry point for a host bridge that calls the plugin without Cordova; each method forwards
     * the bridge's call id, so results come back through notifyUsingReflection.
     */
    class ReflectionHelper {

        companion object {
            /**
             * Lazily created singleton, so all bridge calls share one helper and therefore one
             * NetworkPlugin.
             */
            private var mInstance: ReflectionHelper? = null
            fun getInstance(): ReflectionHelper {
                if (mInstance == null) {
                    mInstance = ReflectionHelper()
                }
                return mInstance as ReflectionHelper
            }
        }

        /**
         * Pending asynchronous action, read and reset by onPermissionAndResumeReceived; each new
         * permission or settings request overwrites it.
         */
        var request = ReflectionRequest.NONE
        /**
         * Constructing the plugin directly skips Cordova's initialization, so its cordova field
         * stays null and every cordova != null check takes the fallback branch. Its TCP and
         * discovery state lives as long as this helper.
         */
        private val mPluginInstance = NetworkPlugin()

        /** The bridge's start: the immersive mode pluginInitialize sets on the Cordova instance. */
        fun initialize(id: String) {
            mPluginInstance.isImmersiveModeEnabled = mPluginInstance.mUtils.isAkuvoxTouch.first
            notifyUsingReflection(id = id, succeeded = true, message = SUCCESS_CODE.toString())
        }

        fun startBonjourDiscovery(
            id: String, serviceType: String, timeout: Int?, skipChecks: Boolean,
            activity: Activity
        ) {
            // advancedMode is fixed to false; legacyModeEnabled and callbackContext keep their
            // defaults.
            mPluginInstance.startBonjourDiscovery(
                serviceType,
                advancedMode = false, timeout,
                skipChecks,
                receivedCallId = id, activity = activity
            )
        }

        fun stopBonjourDiscovery(id: String) {
            mPluginInstance.stopBonjourDiscovery(receivedCallId = id)
        }

        fun getDiscoveredBonjourServices(id: String) {
            mPluginInstance.getDiscoveredBonjourServices(receivedCallId = id)
        }

        @Throws(JSONException::class)
        fun makeRestfullCall(id: String, args: JSONArray) {
            // Same positional argument layout as the Cordova makeRestfullCall, with results routed
            // by the call id.
            mPluginInstance.makeRestfullCall(args, receivedCallId = id)
        }

        fun searchNewDevices(id: String, args: JSONArray, activity: Activity) {
            mPluginInstance.searchNewDevices(args, activity = activity, receivedCallId = id)
        }

        @Throws(JSONException::class)
        fun connectToNetwork(id: String, args: JSONArray, activity: Activity) {
            // The bridge passes the connection object as the first array entry.
            mPluginInstance.connectToNetwork(
                args.getJSONObject(0),
                activity = activity,
                receivedCallId = id
            )
        }

        fun suggestNetworkConnection(id: String, ssid: String?, password: String?, activity: Activity) {
            mPluginInstance.suggestNetwork(
                ssid,
                password,
                activity,
                receivedCallId = id
            )
        }

        fun isLocationEnabled(id: String, activity: Activity) {
            mPluginInstance.isLocationEnabled(activity = activity, receivedCallId = id)
        }

        fun requestLocationPermission(id: String, activity: Activity) {
            // The trailing lambda is the permission callback; it forwards the grant to the bridge
            // as succeeded, with "0" or "-1" as the message.
            mPluginInstance.requestLocationPermission(
                activity = activity, receivedCallId = id
            ) { isPermitted: Boolean ->
                notifyUsingReflection(
                    id = id,
                    succeeded = isPermitted,
                    message = if (isPermitted) SUCCESS_CODE.toString() else ERROR_CODE.toString()
                )
            }
        }

        fun requestBluetoothPermission(id: String, activity: Activity) {
            mPluginInstance.requestBluetoothPermission(
                activity = activity, receivedCallId = id
            ) { isPermitted: Boolean ->
                notifyUsingReflection(
                    id = id,
                    succeeded = isPermitted,
                    message = if (isPermitted) SUCCESS_CODE.toString() else ERROR_CODE.toString()
                )
            }
        }

        fun turnOnBluetooth(id: String, activity: Activity) {
            mPluginInstance.turnOnBluetooth(activity = activity, receivedCallId = id)
        }

        fun openLocationSettings(id: String, activity: Activity) {
            mPluginInstance.openLocationSettings(activity = activity, receivedCallId = id)
        }

        fun openWiFiSettings(id: String, activity: Activity) {
            mPluginInstance.openWiFiSettings(activity = activity, receivedCallId = id)
        }

        fun getCurrentSsid(id: String, activity: Activity) {
            mPluginInstance.getCurrentSsid(activity = activity, receivedCallId = id)
        }

        fun registerNetworkListener(id: String, enable: Boolean, activity: Activity) {
            // The activity goes to the listener registration in place of cordova.activity.
            mPluginInstance.registerNetworkListener(enable, activity, receivedCallId = id)
        }

        fun connectOverTcp(
            id: String, ip: String?, port: Int, timeout: Int
        ) {
            // Creates the shared TcpHelper on first use, as the Cordova path does.
            mPluginInstance.mTcpHelper = mPluginInstance.mTcpHelper ?: TcpHelper()
            mPluginInstance.mTcpHelper?.connectOverTcp(
                ip,
                port,
                timeout,
                optionalIdentifier = id,
                forceInitializeSocket = true
            )
        }

        fun sendMessageOverTcp(id: String, ip: String, message: String?) {
            // Does nothing when no connection was opened through this helper, so the bridge gets
            // no answer.
            mPluginInstance.mTcpHelper?.sendMessageOverTcp(
                ip, message,
                optionalIdentifier = id
            )
        }

        fun closeTcpConnection(id: String, ip: String) {
            mPluginInstance.mTcpHelper?.closeTcpConnection(ip, optionalIdentifier = id)
        }

        fun onResumeReceived(id: String, activity: Activity) {
            // Called by the host when the app resumes; resolves whatever ReflectionRequest is
            // pending.
            mPluginInstance.onPermissionAndResumeReceived(id, activity)
        }

        /**
         * Looks up the bridge class at runtime and forwards the result to its matching static method, if present.
         */
        fun notifyUsingReflection(
            id: String? = null,
            keepAlive: Boolean = false,
            succeeded: Boolean = false,
            message: String?,
            permissionResultMethod: String? = null
        ) {
            try {
                // The class is resolved by name on every call; if it is absent,
                // ClassNotFoundException is swallowed and the notification is dropped.
                val bridgeClass = Class.forName(BRIDGE_INTERFACE_CLASS)
                var callbackMethod: Method? = null
                // If several declared methods share the name, the last one in declaredMethods
                // wins.
                for (method: Method in bridgeClass.declaredMethods) {
                    // A given permissionResultMethod name selects that method; otherwise
                    // REFLECTION_COMMAND_RESULT is looked up.
                    val isWantedMethod = if (permissionResultMethod != null) {
                        method.name == permissionResultMethod
                    } else {
                        method.name == REFLECTION_COMMAND_RESULT
                    }
                    if (isWantedMethod) {
                        callbackMethod = method
                    }
                }
                callbackMethod?.let { method ->
                    when (method.name) {
                        REFLECTION_COMMAND_RESULT -> {
                            // A static method, so the receiver is null; arguments go in the order
                            // id, message, keepAlive, succeeded.
                            method.invoke(null, id, message, keepAlive, succeeded)
                        }
                        REFLECTION_PERMISSION_RESULT -> {
                            // The permission-result method receives only the call id.
                            method.invoke(null, id)
                        }
                        else -> {
                            Log.e(
                                TAG,
                                "[notifyUsingReflection] Unexpected error, this method is not been mapped."
                            )
                        }
                    }
                }
            } catch (ignore: ClassNotFoundException) {
            }
        }

        enum class ReflectionRequest {
            REQUEST_LOCATION_PERMISSION, REQUEST_BLUETOOTH_PERMISSION, OPEN_LOCATION_SETTINGS, OPEN_WIFI_SETTINGS, TURN_ON_BLUETOOTH, NONE
        }

    }

    /**
     * Runs after the host reports a resume: checks the permission or setting recorded in
     * ReflectionHelper.request, reports it to the bridge, then resets the request to NONE.
     */
    private fun onPermissionAndResumeReceived(id: String, activity: Activity) {
        var locationGranted = false
        var bluetoothGranted = false
        val instance = ReflectionHelper.getInstance()
        when (instance.request) {
            ReflectionRequest.REQUEST_LOCATION_PERMISSION -> {
                Log.d(
                    TAG,
                    "[onReflectionPermissionReceived] Request location request update received, id: $id"
                )
                locationGranted = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                // succeeded is true in every branch; the grant outcome is carried in the message
                // as "0" or "-1".
                instance.notifyUsingReflection(
                    id = id,
                    message = if (locationGranted) SUCCESS_CODE.toString() else ERROR_CODE.toString(),
                    succeeded = true
                )
            }
            ReflectionRequest.REQUEST_BLUETOOTH_PERMISSION -> {
                Log.d(
                    TAG,
                    "[onReflectionPermissionReceived] Bluetooth permission request update received, id: $id"
                )
                // Below API 31 the Bluetooth runtime permissions do not exist, so they count as
                // granted.
                bluetoothGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
                instance.notifyUsingReflection(
                    id = id,
                    message = if (bluetoothGranted) SUCCESS_CODE.toString() else ERROR_CODE.toString(),
                    succeeded = true
                )
            }
            ReflectionRequest.TURN_ON_BLUETOOTH -> {
                Log.d(TAG, "[onReflectionPermissionReceived] Bluetooth status changed, id: $id")
                // Reports the current Bluetooth state from the shared helper as "0" when enabled
                // and "-1" otherwise.
                instance.notifyUsingReflection(
                    id = id,
                    message = if (DiscoveryHelper.getInstance()
                            .isBluetoothEnabled(activity)
                    ) SUCCESS_CODE.toString() else ERROR_CODE.toString(),
                    succeeded = true
                )
            }
            ReflectionRequest.OPEN_LOCATION_SETTINGS -> {
                Log.d(
                    TAG,
                    "[onReflectionPermissionReceived] Location settings were opened, id: $id"
                )
                instance.notifyUsingReflection(
                    id = id,
                    message = SUCCESS_CODE.toString(), succeeded = true
                )
            }
            ReflectionRequest.OPEN_WIFI_SETTINGS -> {
                Log.d(
                    TAG,
                    "[onReflectionPermissionReceived] WiFi settings were opened, id: $id"
                )
                instance.notifyUsingReflection(
                    id = id,
                    message = SUCCESS_CODE.toString(), succeeded = true
                )
            }
            else -> {
                Log.d(
                    TAG,
                    "[onReflectionPermissionReceived] Generic resume event received, class is enabled to handle onResume events? ${mDiscoveryHelper?.handleOnResume ?: false}"
                )
                // With no pending request the resume is treated as an ordinary one: onResume(true)
                // reapplies immersive mode and resumes discovery on this plugin instance.
                onResume(true)
            }
        }
        setBackReflectionRequest()
        // The follow-up search runs only when both flags are true and the id is non-empty.
        if (locationGranted && bluetoothGranted && id.isNotEmpty()) {
            instance.searchNewDevices(id, JSONArray(), activity)
        }
    }

    companion object {
        private const val TAG = "NetworkPlugin"

        /**
         * Request codes must stay distinct so that onActivityResult and handlePermissionResult can
         * tell the originating request apart.
         */
        private const val BLUETOOTH_REQUEST_CODE = 4
        private const val LOCATION_REQUEST_CODE = 5
        const val TURN_ON_BLUETOOTH_REQUEST_CODE = 3
        private const val TURN_ON_LOCATION_REQUEST_CODE = 2
        /**
         * Result codes sent to Cordova callbacks and, as the strings "-1" and "0", to the bridge.
         */
        private const val ERROR_CODE = -1
        private const val SUCCESS_CODE = 0

        /**
         * Names of the static methods looked up on the bridge class.
         */
        private const val REFLECTION_COMMAND_RESULT = "onReflectionCommandReceived"
        private const val REFLECTION_PERMISSION_RESULT = "onPermissionResultReflectionCallback"
        /**
         * Fully qualified name that notifyUsingReflection loads with Class.forName.
         */
        private const val BRIDGE_INTERFACE_CLASS = "webview.helper.plugin.bridge.BridgeInterface"
    }
}
