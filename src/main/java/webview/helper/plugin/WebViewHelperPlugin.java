package webview.helper.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webview.helper.plugin.bridge.BridgeInterface;
import webview.helper.plugin.interfaces.OnPermissionResultCallback;
import webview.helper.plugin.interfaces.OnReadyCallback;
import webview.helper.plugin.utils.AESHelper;
import webview.helper.plugin.utils.CordovaCallback;
import webview.helper.plugin.utils.PageStatusEnum;
import webview.helper.plugin.utils.Utils;
import webview.helper.plugin.utils.webView.WebViewUtils;

/**
 * This class handles Android native and web events and callbacks.
 *
 * @see webview.helper.plugin.utils.webView.WebViewUtils
 * @see webview.helper.plugin.utils.AESHelper
 * @see webview.helper.plugin.utils.CordovaCallback
 * @see webview.helper.plugin.utils.PageStatusEnum
 */
public class WebViewHelperPlugin extends CordovaPlugin {

    private final String TAG = "WebViewHelperPlugin";

    /**
     * Utility class instance
     */
    private Utils mUtils = null;

    /**
     * Network manager object class instance
     */
    private NetworkManager mNetworkManager = null;

    /**
     * Object used for callback communication between Android and this plugin
     */
    private CordovaCallback mCordovaCallback = null;

    /**
     * List of references of current opened WebViews.
     */
    private ArrayList<WebViewManager> mWebViewInstances = null;

    /**
     * This list contains the events waiting to be subscribed once the associated WebView is created
     */
    private ArrayList<WebViewManager.EventHelper> mEventsTmp = null;


    /**
     * This list contains all the WebView UUIDs that is being created
     */
    private ArrayList<String> mCreatingWebViewUuids = null;

    /**
     * List of permission requests
     */
    private ArrayList<PermissionManager> mPermissionManagerRequests = null;

    /**
     * List of temporary user agents used in case of WebView instance undefined
     */
    private Map<String, String> mAgentsTmp = null;

    /**
     * Map containing the flags used to decide which build flavour is allowed to receive an update while the dark mode is / is not enabled
     */
    private Map<String, Boolean> mAllowedFlavoursToChangeUi = null;

    /**
     * Current build flavour
     */
    private Utils.Flavours mCurrentFlavour = null;

    /**
     * Generic int easy to access with success value
     */
    public int mSuccessCode;

    /**
     * Generic int easy to access with error value
     */
    public int mErrorCode;

    /**
     * Location permission request code
     */
    public final int REQUEST_LOCATION = 2;


    /**
     * Notification permission request code
     */
    public final int REQUEST_NOTIFICATIONS = 3;

    /**
     * Initialize object instance before anything happens
     *
     * @param cordova  - base object
     * @param webView- web view object
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "[initialize] Plugin initialized");
        //initialize the lists
        this.mWebViewInstances = new ArrayList<>();
        this.mEventsTmp = new ArrayList<>();
        this.mCreatingWebViewUuids = new ArrayList<>();
        this.mAgentsTmp = new HashMap<>();
        this.mPermissionManagerRequests = new ArrayList<>();
        //retrieve instance
        this.mCordovaCallback = CordovaCallback.getInstance();
        //set success and error codes
        this.mSuccessCode = this.mCordovaCallback.getSuccessCode();
        this.mErrorCode = this.mCordovaCallback.getErrorCode();
        //get class instance
        this.mUtils = Utils.getInstance();
        // Read once at start-up, so later changes in Utils are not seen by this instance.
        this.mAllowedFlavoursToChangeUi = this.mUtils.getAllowedFlavourToUpdateUI();
        //get current flavour
        this.mCurrentFlavour = mUtils.getCurrentFlavourByBuildConfig();
        //if the current build flavour is our device, the app has to run in fullscreen by default
        if (this.mCurrentFlavour == Utils.Flavours.DELEGO_TOUCH) {
            //then hide system ui by default
            Log.d(TAG, "[initialize] Running on an our custom device, fullscreen mode has to be enabled by default");
            // Called before any WebView exists, with a null uuid and a null callback, so it
            // changes the activity's system UI and the result send only logs.
            this.setImmersiveMode(true, null, null);
        }
        //notify device system theme
        this.notifyCurrentDeviceSystemTheme();
    }

    /**
     * Handle every api call.
     *
     * @param action          - action called by cordova
     * @param args            - arguments given from js
     * @param cordovaCallback -  callback for communication between cordova and js
     * @return boolean - true if the action is handled, false otherwise
     * @throws JSONException exception used to parse received json values
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cordovaCallback)
            throws JSONException {
        // Returning false for an unknown action lets Cordova report "invalid action" to JS.
        // Argument indexes follow the order JS sends, not the parameter order of each method.
        boolean willReturn = true;
        switch (action) {
            case "open":
                this.open(
                        args.getString(2), //uuid
                        args.getString(0), //url
                        args.getBoolean(1), // animate
                        args.getString(3), //presentation settings
                        args.getBoolean(4), //clear cache ??
                        cordovaCallback);
                break;
            case "close": //close current webview
                this.close(args, cordovaCallback);
                break;
            case "setUserAgent":
                // JS sends [userAgent, uuid], while the method takes (uuid, userAgent).
                this.setUserAgent(args.getString(1), args.getString(0), cordovaCallback);
                break;
            case "getLocalStorage":
                this.getLocalStorage(args.getString(0), cordovaCallback);
                break;
            case "setLocalStorage":
                this.setLocalStorage(args,cordovaCallback);
                break;
            case "getNetworkStatus":
                this.getNetworkStatus(cordovaCallback);
                break;
            case "encrypt":
                this.encrypt(args.getString(0), args.getString(1), cordovaCallback);
                break;
            case "decrypt":
                this.decrypt(args.getString(0), args.getString(1), cordovaCallback);
                break;
            case "executeJs":
                // JS sends [script, uuid], while the method takes (uuid, script).
                this.executeJs(args.getString(1), args.getString(0), cordovaCallback);
                break;
            case "registerNetworkEvents":
                this.registerNetworkEvents(cordovaCallback);
                break;
            case "unregisterNetworkEvents":
                this.unregisterNetworkEvents(cordovaCallback);
                break;
            case "ping":
                this.ping(args, cordovaCallback);
                break;
            case "isOpen":
                this.isOpen(args.getString(0), cordovaCallback);
                break;
            case "setLatestUrlOpened":
                this.setLatestUrlOpened(cordovaCallback, args.getString(0), args.getString(1));
                break;
            case "javascriptEnable":
                this.enableJavascript(true, args.getString(0), cordovaCallback);
                break;
            case "javascriptDisable":
                this.enableJavascript(false, args.getString(0), cordovaCallback);
                break;
            case "overrideLocalStorageMechanism":
                this.overrideLocalStorageMechanism(args.getBoolean(0), args.getString(1), cordovaCallback);
                break;
            case "subscribe":
                // JS sends [channelName, cordovaId], while the method takes (cordovaId,
                // channelName).
                this.subscribe(args.getString(1), args.getString(0), cordovaCallback);
                break;
            case "unsubscribe":
                this.unsubscribe(args.getString(1), args.getString(0), cordovaCallback);
                break;
            case "pauseSqlQueries":
                this.pauseSqlQueries(args.getString(0), cordovaCallback);
                break;
            case "resumeSqlQueries":
                this.resumeSqlQueries(args.getString(0), cordovaCallback);
                break;
            case "clearObservers":
                this.clearObservers(args.getString(0), cordovaCallback);
                break;
            case "requestNotificationPermission":
                this.checkNotificationPermission(true, cordovaCallback);
                break;
            case "setImmersiveMode":
                this.setImmersiveMode(args.getBoolean(0), args.getString(1), cordovaCallback);
                break;
            case "updateStatusBarColor":
                // No callback is passed, so this action never replies to JS.
                this.updateStatusBarColorBasedOnTheme(args.getString(0));
                break;
            case "getCustomDeviceData":
                this.getCustomDeviceData(cordovaCallback);
                break;
            case "refresh":
                this.refresh(args.getString(0), cordovaCallback);
                break;
            default:
                willReturn = false;
        }

        return willReturn;
    }

    /**
     * This method is used to open the WebView object to a specific url.
     * We can provide a set of informations about how to present it.
     *
     * @param presentationSettingsJson - an optional JSON config for the presentation of the WebView
     * @param webViewUtils             - the WebViewUtils instance to show
     * @param url                      - the web url to open
     * @param animate                  - animation flag
     * @param callback                 - Cordova callback interface used to communicate with the caller
     */
    private void startWebView(String presentationSettingsJson, WebViewUtils webViewUtils, String url, boolean animate, CallbackContext callback) {
        //make sure that the permission was already granted
        this.checkNotificationPermission(false,null);
        //parse presentation settings JSON
        JSONObject presentationSettings = null;
        try {
            // Both a null and an empty string mean "no settings". Invalid JSON is also ignored,
            // and the WebView opens with its default presentation.
            if (presentationSettingsJson != null && !presentationSettingsJson.equals("")) {
                presentationSettings = new JSONObject(presentationSettingsJson);
            }
        } catch (JSONException ex) {
            Log.d(TAG, "[open] Presentation settings JSON NOT provided");
        }
        //open the WebView with the specified settings
        boolean isAtLeastOneWebViewShown = this.isAtLeastOneWebViewShown(webViewUtils.getUuid());
        webViewUtils.showWebView(url, animate, isAtLeastOneWebViewShown, presentationSettings, callback);
    }

    /********************************************************************************************************/
    /******************************************* BASIC FEATURES *********************************************/
    /********************************************************************************************************/

    private void createWebView(final CallbackContext callback, final String uuid, final Boolean showNavigationBar, final OnReadyCallback readyCallback) {
        //get activity
        Activity activity = cordova.getActivity();
        //create WebViewUtils instance
        final WebViewUtils webViewUtils = new WebViewUtils(uuid, activity, this.webView, this.isTablet(activity), showNavigationBar, true, true, callback);
        webViewUtils.createWebView(readyCallback, null, callback);
    }

    /**
     * This method is used to close the current opened WebView.
     *
     * @param args     - arguments received by cordova
     * @param callback - cordova callback interface to communicate with the caller
     */
    protected void close(final JSONArray args, final CallbackContext callback) throws JSONException {
        String currentUuid;
        boolean forceClose = false;
        // Two argument shapes are accepted: [forceClose, uuid] or just [uuid]. With the short
        // shape, getBoolean(0) on the uuid string throws, and the code falls back to non-forced
        // close with the uuid at index 0.
        try {
            boolean forceCloseArg = args.getBoolean(0);
            currentUuid = args.getString(1);
            forceClose = forceCloseArg;
        } catch (JSONException e) {
            currentUuid = args.getString(0);
        }
        //check if an instance of WebViewUtils for uuid exists
        WebViewUtils webViewUtils = getWebViewInstance(currentUuid);
        if (webViewUtils != null) {
            webViewUtils.closeWebView(forceClose, callback, null);
            // Only a forced close drops the manager from the list. A normal close keeps the
            // instance, so a later "open" with the same uuid reuses it instead of creating a new
            // one.
            if (forceClose) {
                //deallocate and remove
                Log.d(TAG, "[close] Deallocating and removing WebView for: " + currentUuid + " with status: " + this.removeWebViewInstanceById(currentUuid));
            }
        } else {
            Log.e(TAG, "[close] Cannot close WebView for: " + currentUuid + " because is not found");
            // A missing WebView is still reported as success, so callers closing an unknown or
            // already-removed uuid do not receive an error.
            this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
        }
    }

    /********************************************************************************************************/
    /************************************** PERSONALIZED FEATURES *******************************************/
    /********************************************************************************************************/

    /**
     * Refresh WebView based on its UUID
     *
     * @param uuid     - WebView's UUID
     * @param callback - callback interface to inform cordova
     */
    private void refresh(final String uuid, final CallbackContext callback) {
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        if (webViewUtils != null) {
            // The result of refreshWebView decides between success and error. A missing uuid is
            // also an error.
            if (webViewUtils.refreshWebView()) {
                Log.d(TAG, "[refresh] WebView refreshed");
                this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
            } else {
                Log.e(TAG, "[refresh] Cannot refresh WebView");
                this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
            }
        } else {
            Log.e(TAG, "[refresh] WebView for: " + uuid + " cannot be found");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to set the local storage.
     *
     * @param args     - arguments received by cordova
     * @param callback - cordova callback interface to communicate with the caller
     * @throws JSONException - handle json exception
     */
    private void setLocalStorage(final JSONArray args, final CallbackContext callback) throws JSONException {
        String currentUuid = args.getString(1);
        WebViewUtils webViewUtils = this.getWebViewInstance(currentUuid);

        if (webViewUtils != null) {
            try {
                JSONObject object = args.getJSONObject(0);
                // The payload may arrive as a JSON object or as a string holding JSON. If the
                // string cannot be parsed, the JSONException reaches execute.
                webViewUtils.setWebViewLocalStorage(object, callback);
            } catch (Exception e) {
                //some callers send the json object as string instead of an object
                JSONObject object = new JSONObject(args.getString(0));
                webViewUtils.setWebViewLocalStorage(object, callback);
            }

        } else {
            Log.e(TAG, "[setLocalStorage] WebView not initialized, cannot set local storage");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to get the local storage.
     *
     * @param uuid     - UUID associated to the current WebView
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void getLocalStorage(final String uuid, final CallbackContext callback) {
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        if (webViewUtils != null) {
            webViewUtils.getWebViewLocalStorage(callback);
        } else {
            Log.e(TAG, "[getLocalStorage] WebView not initialized, cannot retrieve local storage");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to execute javascript code on the current WebView
     *
     * @param uuid     - UUID associated to the current WebView
     * @param script   - js script to execute
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void executeJs(final String uuid, final String script, final CallbackContext callback) {
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        if (webViewUtils != null) {
            webViewUtils.evaluateJsCommand(script, callback);
        } else {
            Log.e(TAG, "[executeJs] WebView not initialized, cannot perform JS evaluation");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to start network services.
     *
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void registerNetworkEvents(final CallbackContext callback) {
        //request location permission
        final WebViewHelperPlugin plugin = this;
        //we have to request permission, create permission manager object and start
        PermissionManager manager = new PermissionManager(new OnPermissionResultCallback() {
            @Override
            public void onPermissionResult(boolean granted) {
                Log.d(TAG, "[registerNetworkEvents][onPermissionResult] Permission granted? " + granted + " registering network events");
                // Monitoring starts whether or not the permission was granted. The flag is only
                // logged, so a denial limits what NetworkManager can read but does not stop
                // registration.
                // A second registration first ends the monitoring of the first
                if (mNetworkManager != null) mNetworkManager.stopNetworkMonitoring();
                mNetworkManager = new NetworkManager(plugin, callback, cordova.getContext());
                mNetworkManager.setCordovaCallback(mCordovaCallback);
                mNetworkManager.startNetworkMonitoring();
                // The request is removed after it is handled, so onResume does not resolve it a
                // second time.
                removePermissionManagerRequest(REQUEST_LOCATION);
            }
        }, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_LOCATION);
        //add manager
        this.mPermissionManagerRequests.add(manager);
        // The manager must be in the list before the request is made, because the result handler
        // looks up its callback by request code.
        Activity activity = cordova.getActivity();
        //request the permission through the activity, only if it is not null
        if (activity != null) {
            //Zykronix touch flavour has to ask permission only if is a zykronix device
            //if is on the zykronix device, disable location services as they are useless
            if (this.mCurrentFlavour == Utils.Flavours.DELEGO_TOUCH && this.mUtils.isZykronixTouch(activity).first) {
                //if is a ZYKRONIX build, zykronix device, skip location permission
                Log.e(TAG, "[registerNetworkEvents] Running on a touch flavour and on a Zykronix device, location services are useless");
                // On this device combination no system dialog is shown. The stored callback is
                // invoked directly with true, which starts network monitoring and removes the
                // request.
                OnPermissionResultCallback permissionCallback = getPermissionCallbackByPermissionCode(REQUEST_LOCATION);
                if (permissionCallback != null) {
                    permissionCallback.onPermissionResult(true);
                }
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQUEST_LOCATION);
            }
        } else {
            //activity is null, use cordova activity instead
            this.cordova.setActivityResultCallback(this);
            this.cordova.requestPermissions(this, REQUEST_LOCATION, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /**
     * This method is used to stop the NetworkManager service if already started.
     *
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void unregisterNetworkEvents(final CallbackContext callback) {
        if (this.mNetworkManager != null) {
            //stop services
            if (this.mNetworkManager.stopNetworkMonitoring()) {
                // The manager is released only when stopping succeeds. After that,
                // getNetworkStatus and ping report errors until networking is registered again.
                this.mNetworkManager = null;
                this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
            } else {
                Log.e(TAG, "[unregisterNetworkEvents] Unable to stop network events");
                this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
            }
        } else {
            Log.e(TAG, "[unregisterNetworkEvents] Network events not registered");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to send the current network state.
     *
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void getNetworkStatus(final CallbackContext callback) {
        if (this.mNetworkManager != null) {
            JSONObject networkResponse = this.mNetworkManager.getCurrentNetworkState();
            Log.d(TAG, "[getNetworkStatus] Sending network event to JS from getNetworkStatus");
            if (networkResponse != null) {
                //send the result to the webview
                this.sendNetworkEvent(callback, networkResponse, NetworkManager.NetworkEvents.GET_CURRENT_NETWORK, false);
            } else {
                Log.e(TAG, "[getNetworkStatus] Network response is null, ignoring..");
            }
        } else {
            // This branch is reached when no manager exists, meaning network events were not
            // registered.
            Log.e(TAG, "[getNetworkStatus] Network events already started");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to trigger server ping from this class instance.
     *
     * @param args     - arguments received by cordova
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void ping(final JSONArray args, final CallbackContext callback) {
        //delegate all work
        this.cordova.getThreadPool().execute(() -> {
            try {
                final String url = args.getString(0);
                final int timeout = args.getInt(1);
                ping(url, timeout, callback);
            } catch (JSONException ex) {
                mCordovaCallback.notifyCordova(mErrorCode, callback);
            }
        });
    }

    /**
     * This method is used to perform the ping request.
     *
     * @param urlToPing - URL to test in the ping request, can include port too
     * @param timeout   - request timeout in milliseconds
     * @param callback  - cordova callback interface to communicate with the caller
     */
    private void ping(final String urlToPing, final int timeout, final CallbackContext callback) {
        //check if valid URL given
        if (urlToPing != null) {
            //Check if NetworkEvent started/initialized
            if (this.mNetworkManager != null) {
                //some backends are using a different port, so extract the port from the url
                String port = "";
                try {
                    port = urlToPing.split("//")[1].split(":")[1].split("[/?]")[0];
                } catch (Exception e) {
                    // No port after the host: the scheme's default port is used below
                }
                final String finalPort = port;
                // The request runs on its own thread, on top of the pool thread that started it.
                // Its result is always delivered through sendPingResult, with keep-callback set to
                // false, so one ping produces one reply.
                new Thread(() -> {
                    try {
                        Log.d(TAG, "[ping] Url to test: " + urlToPing + " : " + finalPort);
                        URL url = new URL(urlToPing);
                        //get the protocol
                        String protocol = url.getProtocol();
                        // The URL is rebuilt with the port parsed explicitly, or the scheme's
                        // default port when the URL names none.
                        url = new URL(protocol, url.getHost(), finalPort.isEmpty() ? url.getDefaultPort() : Integer.parseInt(finalPort), url.getFile());

                        boolean reachable = true;
                        if (protocol.equals("http")) {
                            //open HTTP URL connection
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            //workaround:this should solve the freeze on ping with people having bad wifi connections
                            conn.setRequestProperty("Connection", "close");
                            //set timeout
                            conn.setConnectTimeout(timeout);
                            conn.setReadTimeout(timeout);
                            //start connection
                            conn.connect();
                            //check
                            reachable = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                            conn.disconnect();
                        } else {
                            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                            httpsURLConnection.setRequestMethod("GET");
                            httpsURLConnection.setReadTimeout(timeout);
                            httpsURLConnection.setConnectTimeout(timeout);
                            httpsURLConnection.setRequestProperty("Connection", "close");
                            //use the default socket factory
                            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
                            //start connection
                            httpsURLConnection.connect();
                            //check
                            reachable = httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                            httpsURLConnection.disconnect();
                        }
                        //check result
                        if (reachable) {
                            Log.d(TAG, "[ping] Ping success for " + urlToPing + " : " + finalPort);
                            sendPingResult(callback, true, false);
                        } else {
                            //send error
                            Log.e(TAG, "[ping] Ping failed for " + urlToPing + " : " + finalPort);
                            sendPingResult(callback, false, false);
                        }
                    } catch (IOException | RuntimeException e) {
                        //catch IOException or a port that is not a number in case something went wrong
                        Log.e(TAG, "[ping] Ping failed for " + urlToPing + " : " + finalPort);
                        sendPingResult(callback, false, false);
                    }

                }).start();
            } else {
                Log.e(TAG, "[ping] Network Events not registered");
                this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
            }
        } else {
            Log.e(TAG, "[ping] Cannot start ping request, no valid URL provided");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to determine if the current WebView is opened or not.
     *
     * @param uuid     - WebView uuid
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void isOpen(final String uuid, final CallbackContext callback) {
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        if (webViewUtils != null) {
            handleWebViewStatus(webViewUtils, callback);
        } else {
            Log.e(TAG, "[isOpen] Unable to retrieve WebView open status");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to handle WebView status.
     *
     * @param webViewUtils - WebViewUtils class instance
     * @param callback     - cordova callback interface to communicate with the caller
     */
    private void handleWebViewStatus(final WebViewUtils webViewUtils, final CallbackContext callback) {
        String previousUrl = webViewUtils.getPreviousUrl();
        // A WebView counts as open only once loading has started and a non-empty previous URL
        // exists. That URL is returned with keep-callback set.
        if (webViewUtils.hasStartedLoading() && previousUrl != null && !previousUrl.equals("")) {
            Log.d(TAG, "[handleWebViewStatus] WebView is open with url: " + previousUrl);
            this.mCordovaCallback.notifyCordova(previousUrl, true, callback);
        } else {
            Log.d(TAG, "[handleWebViewStatus] WebView is not open with url: " + previousUrl);
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to enable/disable Javascript API on the current WebView.
     *
     * @param enable   - represent the enable/disable flag
     * @param uuid     - WebView's uuid
     * @param callback - cordova callback interface to communicate with the caller
     */
    private void enableJavascript(final boolean enable, final String uuid, final CallbackContext callback) {
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        if (webViewUtils != null) {
            // A false return from the setter is reported as error, the same as a missing WebView.
            if (webViewUtils.setJavascriptEnabled(enable)) {
                this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
            } else {
                Log.e(TAG, "[enableJavascript:] WebView not initialized!");
                this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
            }
        } else {
            Log.e(TAG, "[enableJavascript:] WebView not initialized, call the [OPEN] method before setting this preference!");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to enable/disable the local storage callback interface.
     *
     * @param overrideMechanism - activate custom local storage callback flag
     * @param uuid              - WebView uuid
     * @param callback          - cordova callback interface to communicate with the caller
     */
    private void overrideLocalStorageMechanism(final boolean overrideMechanism, final String uuid, final CallbackContext callback) {
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        if (webViewUtils != null) {
            //enable or disable the feature
            webViewUtils.overrideLocalStorageBehaviour(overrideMechanism, false);
            //respond success anyway
            this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
        } else {
            Log.e(TAG, "[overrideLocalStorageMechanism] Unable to activate the custom local storage management, no webVieUtils found for uuid: " + uuid);
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to set the user agent to the current opened WebView.
     *
     * @param uuid      - WebView uuid
     * @param userAgent - user agent string
     * @param callback  - cordova callback interface to communicate with the caller
     */
    private void setUserAgent(final String uuid, final String userAgent, final CallbackContext callback) {
        if (userAgent != null && !userAgent.equals("")) {
            WebViewManager webViewManager = this.getWebViewManagerById(uuid);
            if (webViewManager != null) {
                WebViewUtils webViewUtils = webViewManager.getWebViewInstance();
                if (webViewUtils != null) {
                    //set the current webViewUtils user agent
                    webViewUtils.setCustomUserAgent(userAgent, true, callback);
                } else {
                    Log.e(TAG, "[setUserAgent] WebViewUtils is null, cannot set the user agent: " + userAgent);
                    this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
                }
            } else {
                //put the agent in a tmp list for later
                Log.d(TAG, "[setUserAgent] WebViewManager not found for id: " + uuid + " storing agent for later");
                // An agent set before the WebView exists is kept by uuid. The overload taking a
                // WebViewUtils applies it after creation. A second call for the same uuid
                // overwrites the stored value.
                this.mAgentsTmp.put(uuid, userAgent);
                //notify cordova anyway as we only have to store the agent in this case
                this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
            }
        } else {
            Log.e(TAG, "[setUserAgent] The given agent is not valid");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to set the custom user agent on a newly created WebView.
     *
     * @param webViewUtils - WebViewUtils class instance
     * @param uuid         - WebView's uuid
     * @param callback     - cordova callback interface to communicate with the caller
     */
    private void setUserAgent(WebViewUtils webViewUtils, String uuid, CallbackContext callback) {
        //check if the instance provided and the list are valid
        if (webViewUtils != null && this.mAgentsTmp != null) {
            // The agent is read but not removed from mAgentsTmp, so it is applied again if a
            // WebView with the same uuid is created later.
            String agent = this.mAgentsTmp.get(uuid);
            if (agent != null) {
                webViewUtils.setCustomUserAgent(agent, false, callback);
            } else {
                Log.d(TAG, "[setUserAgentByInstance] User agent not defined");
            }
        } else {
            Log.e(TAG, "[setUserAgentByInstance] Agents list is null or WebView instance is invalid, cannot set the user agent");
        }
    }

    /**
     * This method is used to open WebView.
     *
     * @param uuid                      - WebView's uuid
     * @param url                       - url string to open
     * @param animate                   - animation flag
     * @param presentationSettingsJson  - object presentation settings
     * @param clearCache                - clear cache flag
     * @param callback                  - cordova callback interface to communicate with the caller
     */
    private void open(final String uuid, final String url, final Boolean animate, final String presentationSettingsJson, final Boolean clearCache, final CallbackContext callback) {
        Log.d(TAG, "[open] URL sent to plugin: " + url);
        //check if is a pdf file, if so, open it through an external app
        if (url.endsWith(".pdf")) {
            Activity activity = cordova.getActivity();
            if (activity != null) {
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(pdfIntent);
            } else {
                Log.e(TAG, "[open] Cannot download this PDF file, activity is null");
            }
        } else {
            WebViewUtils webViewUtils = getWebViewInstance(uuid);
            if (webViewUtils == null) {
                //check if the current WebView object is being created or not
                if (Boolean.TRUE.equals(isWebViewBeingCreated(uuid))) {
                    // A second "open" for a uuid whose creation is still pending is dropped and
                    // gets no callback. The first request completes the flow.
                    Log.e(TAG, "[open] This plugin is already initializing a WebView for id: " + uuid);
                } else {
                    //Add current uuid to the list
                    this.mCreatingWebViewUuids.add(uuid);
                    //create the WebView instance
                    this.createWebView(callback, uuid, clearCache, instance -> {
                        // Order matters in this block. The instance is registered first, so
                        // lookups by uuid succeed. Then pending subscriptions are applied, then
                        // the stored user agent, and only then is the page shown.
                        WebViewUtils createdWebViewUtils = (WebViewUtils) instance;
                        Log.d(TAG, "[open] Adding a new WebView instance with id: " + uuid + " with result: " + addWebViewInstance(uuid, createdWebViewUtils));
                        //remove the uuid from the list of current uuids being created
                        mCreatingWebViewUuids.remove(uuid);
                        //subscribe events
                        subscribeEvents(createdWebViewUtils, uuid, ready -> {
                            //set the correct user agent
                            setUserAgent(createdWebViewUtils, uuid, callback);
                            //start the webView
                            startWebView(presentationSettingsJson, createdWebViewUtils, url, animate, callback);
                        });
                    });
                }
            } else {
                //start web view
                this.startWebView(presentationSettingsJson, webViewUtils, url, animate, callback);
            }
        }
    }

    /**
     * This method is used to set the latest url opened on the current WebView.
     *
     * @param callback - cordova callback interface to communicate with the caller
     * @param url      - url string to open
     * @param uuid     - UUID associated to the current WebView
     */
    private void setLatestUrlOpened(final CallbackContext callback, final String url, final String uuid) {
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        if (webViewUtils != null) {
            webViewUtils.setLatestUrlOpened(url);
            this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
        } else {
            Log.e(TAG, "[setLatestUrlOpened] WebView not initialized, cannot set latest url opened");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to subscribe to a specific WebViewChannelMethod.
     *
     * @param cordovaId   - current cordova id used to adquire WebView instance
     * @param channelName - specific subscription channel
     * @param cordova     - object context used to reply in case of issues
     */
    private void subscribe(final String cordovaId, final String channelName, final CallbackContext cordova) {
        try {
            //get WebViewUtils instance
            WebViewManager manager = getWebViewManagerById(cordovaId);
            if (manager == null) {
                //this is a tmp list used to store the events associated to the WebViewUtils object created that needs to be subscribed
                WebViewManager.EventHelper eventHelper = this.getEventHelperById(cordovaId);
                if (eventHelper == null) {
                    Log.d(TAG, "[subscribe] WebView instance is null, storing in tmp: " + channelName + " for later");
                    eventHelper = new WebViewManager.EventHelper(cordovaId);
                }
                //add the event to the current list
                eventHelper.addEvent(channelName);
                //add it the the events array list
                this.mEventsTmp.add(eventHelper);
                //say to cordova the event has been added
                this.mCordovaCallback.notifyCordova(this.mSuccessCode, cordova);
            } else {
                WebViewUtils webViewUtils = manager.getWebViewInstance();
                if (webViewUtils != null) {
                    Log.d(TAG, "[subscribe] Subscribing method: " + channelName + " for WebView with id: " + cordovaId);
                    //subscribe event
                    webViewUtils.registerPageEventMethodCallback(PageStatusEnum.valueOf(channelName), cordova);
                } else {
                    Log.e(TAG, "[subscribe] WebViewUtils is null, cannot subscribe to: " + channelName);
                    this.mCordovaCallback.notifyCordova(this.mErrorCode, cordova);
                }
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "[subscribe] Channel " + channelName + " is not supported");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, cordova);
        }
    }

    /**
     * This method is used to unsubscribe from a specific WebViewChannelMethod.
     *
     * @param cordovaId   - current cordova id used to adquire WebView instance
     * @param channelName - specific subscription channel
     * @param cordova     - object context used to reply in case of issues
     */
    private void unsubscribe(final String cordovaId, final String channelName, final CallbackContext cordova) {
        try {
            //get WebViewUtils instance
            WebViewManager manager = getWebViewManagerById(cordovaId);
            if (manager == null) {
                //drop the event from those stored for the WebView that is not created yet
                WebViewManager.EventHelper eventHelper = this.getEventHelperById(cordovaId);
                if (eventHelper != null) {
                    eventHelper.getEventsList().remove(channelName);
                }
                //say to cordova the event has been removed
                this.mCordovaCallback.notifyCordova(this.mSuccessCode, cordova);
            } else {
                WebViewUtils webViewUtils = manager.getWebViewInstance();
                if (webViewUtils != null) {
                    Log.d(TAG, "[unsubscribe] Unsubscribing method: " + channelName + " for WebView with id: " + cordovaId);
                    //unsubscribe from the event
                    webViewUtils.unregisterPageEventMethodCallback(PageStatusEnum.valueOf(channelName), cordova);
                } else {
                    Log.e(TAG, "[unsubscribe] WebViewUtils is null, cannot unsubscribe to: " + channelName);
                    this.mCordovaCallback.notifyCordova(this.mErrorCode, cordova);
                }
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "[unsubscribe] Channel " + channelName + " is not supported");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, cordova);
        }
    }

    /**
     * This method is used to pause the SQL queries execution on the given WebView
     *
     * @param uuid     - WebView ID
     * @param callback - callback object through cordova
     */
    private void pauseSqlQueries(final String uuid, final CallbackContext callback) {
        //check if the WebViewManager reference object is valid
        WebViewManager manager = this.getWebViewManagerById(uuid);
        if (manager != null) {
            WebViewUtils webViewUtils = manager.getWebViewInstance();
            //check if the WebView is valid
            if (webViewUtils != null) {
                BridgeInterface bridgeInterface = webViewUtils.getJavascriptInterface();
                if (bridgeInterface != null) {
                    //if all is ok, pause the queries
                    callback.success(bridgeInterface.pauseSqlQueries());
                } else {
                    Log.e(TAG, "[pauseSqlQueries] Cannot pause SQL execution, JavascriptInterface not initialized");
                    this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
                }
            } else {
                Log.e(TAG, "[pauseSqlQueries] Cannot pause SQL execution, webView not initialized");
                this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
            }
        } else {
            Log.e(TAG, "[pauseSqlQueries] Cannot retrieve WebViewManager reference object");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to resume the SQL queries execution on the given WebView
     *
     * @param uuid     - WebView ID
     * @param callback - callback object through cordova
     */
    private void resumeSqlQueries(final String uuid, final CallbackContext callback) {
        //check if the WebViewManager reference object is valid
        WebViewManager manager = this.getWebViewManagerById(uuid);
        if (manager != null) {
            WebViewUtils webViewUtils = manager.getWebViewInstance();
            //check if the WebView is valid
            if (webViewUtils != null) {
                BridgeInterface bridgeInterface = webViewUtils.getJavascriptInterface();
                if (bridgeInterface != null) {
                    //if all is ok, resume the queries
                    callback.success(bridgeInterface.resumeSqlQueries());
                } else {
                    Log.e(TAG, "[resumeSqlQueries] Cannot resume SQL execution, JavascriptInterface not initialized");
                    this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
                }
            } else {
                Log.e(TAG, "[resumeSqlQueries] Cannot resume SQL execution, webView not initialized");
                this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
            }
        } else {
            Log.e(TAG, "[resumeSqlQueries] Cannot retrieve WebViewManager reference object");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to clear all the observers registered on the javascript side.
     *
     * @param uuid     - WebView's uuid
     * @param callback - cordova callback object
     */
    private void clearObservers(final String uuid, final CallbackContext callback) {
        //get WebViewUtils instance
        WebViewUtils webViewUtils = this.getWebViewInstance(uuid);
        //check if is valid
        if (webViewUtils != null) {
            //initialize and reset all listeners
            webViewUtils.initializeObserversList();
            // Observers are reset on the native side before success is reported.
            this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
        } else {
            Log.e(TAG, "[clearObservers] Cannot clear observers");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * Check if the notification permission is granted or not, and ask for it if it is not granted.
     *
     * @param setResultCallback - if true, the plugin is registered as activity result callback before asking through cordova
     * @param callback - Callback context object used to reply with the permission result
     */
    private void checkNotificationPermission(boolean setResultCallback, final CallbackContext callback) {
        //check only if SDK >= 33
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (!cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                // A new manager is added on every call while the permission is missing. Lookups by
                // code return the first one added, and its callback replies to that first caller.
                this.mPermissionManagerRequests.add(new PermissionManager(permissionResult -> {
                    //notify cordova
                    this.mCordovaCallback.notifyCordova(permissionResult ? this.mSuccessCode : this.mErrorCode, callback);
                    //remove the permission manager request
                    removePermissionManagerRequest(REQUEST_NOTIFICATIONS);
                }, new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                }, REQUEST_NOTIFICATIONS));
                //get activity
                Activity activity = cordova.getActivity();

                // With an activity, the system result arrives through the activity rather than
                // this plugin. Pending requests are then resolved in onResume by
                // checkForPendingPermissionResults.
                if (activity != null) {
                    //if app is running then ...
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.POST_NOTIFICATIONS
                    }, REQUEST_NOTIFICATIONS);
                } else {
                    //activity is null, use cordova activity instead
                    if (setResultCallback) {
                        // Registering as the activity result callback is only done when asked for.
                        // The automatic check from startWebView passes false together with a null
                        // callback.
                        this.cordova.setActivityResultCallback(this);
                    }
                    //request permission
                    this.cordova.requestPermissions(this, REQUEST_NOTIFICATIONS, new String[]{
                            Manifest.permission.POST_NOTIFICATIONS
                    });
                }
            } else {
                Log.d(TAG, "[checkNotificationPermission] Notification permission already granted");
                //notify cordova anyway
                this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
            }
        } else {
            //just return success code
            Log.d(TAG, "[checkNotificationPermission] Notification permission is automatically granted on Android 12 or lower");
            this.mCordovaCallback.notifyCordova(this.mSuccessCode, callback);
        }
    }

    /**
     * Encrypt plain text string given.
     *
     * @param clearText - text to encrypt
     * @param key       - secret key
     * @param cordova   - cordova callback object
     */
    private void encrypt(String clearText, String key, CallbackContext cordova) {
        try {
            // Any failure from AESHelper, such as a bad key or bad input, is caught below and
            // reported as the error code. No partial result is sent.
            String cipherText = AESHelper.encrypt(clearText, key);
            //send the result to cordova context
            cordova.success(cipherText);
        } catch (Exception e) {
            e.printStackTrace();
            this.mCordovaCallback.notifyCordova(this.mErrorCode, cordova);
        }
    }

    /**
     * Decrypt string given.
     *
     * @param cipherText - text to decrypt
     * @param key        - secret key
     * @param cordova    - cordova callback object
     */
    private void decrypt(String cipherText, String key, CallbackContext cordova) {
        try {
            String clearText = AESHelper.decrypt(cipherText, key);
            //parse the decrypted data into a JSON and unwrap the clearText field if present
            JSONObject decryptedData = new JSONObject(clearText);
            // The check is done on the JSON text. Any decrypted object containing the word
            // "clearText", even as a value, triggers a getString that throws if the key is
            // missing, and that ends in the error reply.
            if (decryptedData.toString().contains("clearText")) {
                clearText = decryptedData.getString("clearText");
            }
            //send the result to cordova context
            cordova.success(clearText);
        } catch (Exception e) {
            e.printStackTrace();
            this.mCordovaCallback.notifyCordova(this.mErrorCode, cordova);
        }
    }

    /**
     * Hide/show the system ui.
     *
     * @param hide     - hide/show flag
     * @param uuid     - WebView's uuid
     * @param callback - cordova callback object
     */
    private void setImmersiveMode(boolean hide, String uuid, CallbackContext callback) {
        //update UI
        Activity activity = this.cordova.getActivity();
        //check if the current uuid is valid or not
        if (uuid == null || uuid.isEmpty() || uuid.equals("null")) {
            if (hide) {
                this.mUtils.hideSystemUI(activity, null);
            } else {
                this.mUtils.showSystemUI(activity, null);
            }
            this.sendGenericResult(callback, true, false);
        } else {
            WebViewUtils webViewUtils = this.getWebViewInstanceById(uuid);
            if (webViewUtils != null) {
                //update navigationBars
                boolean result = webViewUtils.updateNavigationBars(hide);
                this.sendGenericResult(callback, result, false);
            } else {
                Log.e(TAG, "[setImmersiveMode] No WebView found for id: " + uuid);
                this.sendGenericResult(callback, false, false);
            }
        }
    }

    /**
     * This method notifies the current device theme to the cordova side if the given theme is automatic.
     *
     * @param theme - current theme color
     */
    private void updateStatusBarColorBasedOnTheme(final String theme) {
        //check if the given value is valid
        if (theme != null) {
            //check if the current theme is automatic, because the user can override it from the app
            if (theme.equals("automatic")) {
                Log.d(TAG, "[updateStatusBarColorBasedOnTheme] Theme is automatic, notifying current theme");
                notifyCurrentDeviceSystemTheme();
            }
        } else {
            Log.e(TAG, "[updateStatusBarColorBasedOnTheme] Invalid theme provided");
        }
    }

    /**
     * This method is used to retrieve the current device build type.
     *
     * @param callback - callback object used to send data back to cordova
     */
    private void getCustomDeviceData(final CallbackContext callback) {
        try {
            //return BridgeInterface cached instance
            BridgeInterface bridgeInterface = BridgeInterface.getBasicInstance(this.cordova.getContext());
            //check if they are akuvox touches or zykronix ones
            String isAkuvoxDevice = bridgeInterface.isAkuvox(null);
            String isZykronixDevice = bridgeInterface.isZykronix(null);
            //create the response message
            JSONObject responseInObject = new JSONObject();
            responseInObject.put("isAkuvoxTouch", isAkuvoxDevice);
            responseInObject.put("isZykronixTouch", isZykronixDevice);
            //reponse to callback
            this.mCordovaCallback.notifyCordova(responseInObject.toString(), false, callback);
        } catch (Exception e) {
            // Any failure, including a missing bridge instance, becomes the generic error code.
            Log.e(TAG, "[getCustomDeviceData] Cannot retrieve device data, reason: " + e.getCause());
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * @param context - Application context
     * @param manager - PermissionManager object class instance
     * @return boolean - flag used to say if the manager object was valid or not
     */
    private boolean checkForPermissionManagerObject(Context context, PermissionManager manager) {
        // Returns false when there is no manager for the code or it has no callback. In that case
        // nothing is invoked.
        if (manager != null) {
            OnPermissionResultCallback onPermissionResultCallback = manager.getCallback();
            if (onPermissionResultCallback != null) {
                onPermissionResultCallback.onPermissionResult(manager.isGranted(context));
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to notify the current device theme to the javascript side
     */
    private void notifyCurrentDeviceSystemTheme() {
        //check if is one of the dark mode supported flavours
        if (this.isCurrentFlavourAllowedToUpdateUI()) {
            // uiMode is masked to its night bits. Only UI_MODE_NIGHT_YES gives "theme-black". NO
            // and UNDEFINED both send an empty theme.
            int nightModeFlags = this.cordova.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            //only the night mode has a dedicated theme value
            String theme = nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? "theme-black" : "";
            //send the current theme to the javascript side
            final CordovaWebViewEngine engine = this.webView.getEngine();
            if (engine != null) {
                final Activity activity = cordova.getActivity();
                if (activity != null) {
                    // evaluateJavascript must run on the UI thread, and this method is also called
                    // from initialize and from lifecycle callbacks.
                    activity.runOnUiThread(() -> {
                        Log.d(TAG, "[notifyCurrentDeviceSystemTheme] Current theme: " + theme);
                        // The theme is put inside a JS template literal. The only values used here
                        // are "theme-black" and "", so no escaping is needed.
                        engine.evaluateJavascript("_init.onDeviceSystemThemeChanged(`" + theme + "`);", null);
                    });
                } else {
                    Log.e(TAG, "[notifyCurrentDeviceSystemTheme] Cannot notify device system theme, activity is null");
                }
            } else {
                Log.e(TAG, "[notifyCurrentDeviceSystemTheme] Current device theme cannot be notified, cordova WebView is null");
            }
        } else {
            Log.e(TAG, "[notifyCurrentDeviceSystemTheme] Current flavour is not allowed to update the device theme");
        }
    }

    /**
     * This method is used to determine if the current flavour is allowed to update the UI based on the current dark mode value of the device.
     *
     * @return boolean - true if the current flavour is allowed to update the UI, false otherwise
     */
    private boolean isCurrentFlavourAllowedToUpdateUI() {
        //check if the given value is valid
        if (this.mAllowedFlavoursToChangeUi != null) {
            // The map is keyed by the flavour's string name. A flavour that is absent or mapped to
            // null counts as not allowed.
            return Boolean.TRUE.equals(this.mAllowedFlavoursToChangeUi.get(this.mUtils.getCurrentFlavourByBuildConfigString()));
        } else {
            Log.e(TAG, "[isCurrentFlavourAllowedToUpdateUI] Cannot determine if the current flavour is allowed or not: default is false");
        }
        //default return
        return false;
    }

    /********************************************************************************************************/
    /******************************************** CALLBACKS *************************************************/
    /********************************************************************************************************/

    /**
     * This method is used to send the network connection event to cordova/js
     *
     * @param callback  - cordova callback object
     * @param response- response to send as json object
     * @param event     - enum for network event type detected
     * @param status    - keep callback flag for cordova result communication
     */
    public void sendNetworkEvent(CallbackContext callback, JSONObject response, NetworkManager.NetworkEvents event, boolean status) {
        //check if the manager is valid or not
        if (this.mNetworkManager != null) {
            try {
                Log.d(TAG, "[sendNetworkEvent] Network event: " + event + " sent to JS: " + response.toString());
                // Missing "ConnectionType" or "SSID" keys only stop the cached state from
                // updating. The response is still sent to JS afterwards.
                this.mNetworkManager.setNetworkType(response.getString("ConnectionType"));
                this.mNetworkManager.setCurrentSsid(response.getString("SSID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //send result
            PluginResult result = new PluginResult(PluginResult.Status.OK, response.toString());
            // When status is true, the Cordova callback is kept so later network events can reuse
            // it. getNetworkStatus passes false for a single reply.
            result.setKeepCallback(status);
            this.sendResult(callback, result);
        } else {
            Log.e(TAG, "[sendNetworkEvent] Unable to send network status event to JS, network manager is null");
            this.mCordovaCallback.notifyCordova(this.mErrorCode, callback);
        }
    }

    /**
     * This method is used to notify Javascript about the ping request.
     *
     * @param callback - callback object to handle cordova return
     * @param status   - status flag for JavascriptCallback result communication
     * @param keep     - keep callback flag
     */
    public void sendPingResult(CallbackContext callback, boolean status, boolean keep) {
        PluginResult.Status resultStatus = !status ? PluginResult.Status.ERROR : PluginResult.Status.OK;
        // The boolean itself is the payload, and the status mirrors it: false produces an ERROR
        // result carrying false.
        PluginResult result = new PluginResult(resultStatus, status);
        result.setKeepCallback(keep);

        //send result
        this.sendResult(callback, result);
    }

    /**
     * This method is used by overriding methods to create the correct result type.
     *
     * @param status   - status flag for JavascriptCallback result communication
     * @param callback - callback object to handle cordova return
     * @param keep     - callback flag used to say is cordova has to change it
     */
    public void sendGenericResult(CallbackContext callback, boolean status, boolean keep) {
        PluginResult.Status resultStatus = !status ? PluginResult.Status.ERROR : PluginResult.Status.OK;
        PluginResult result = new PluginResult(resultStatus, status);
        result.setKeepCallback(keep);

        //send result
        this.sendResult(callback, result);
    }

    /**
     * This method is used by overriding methods to create the correct result type.
     *
     * @param callback - callback object to handle cordova return
     * @param result   - result object instance to reply to cordova
     */
    private void sendResult(CallbackContext callback, PluginResult result) {
        //check if the context is valid
        if (callback != null) {
            //send result
            callback.sendPluginResult(result);
        } else {
            Log.e(TAG, "[sendResult] Cannot send any result to cordova, callback is invalid");
        }
    }

    /**
     * This method is used by overriding methods to handle the Android permission callback.
     *
     * @param permissionsGranted - array that contains the permission granting result
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] permissionsGranted) throws JSONException {
        // The base class is called first. The result is then routed by request code, and unknown
        // codes are ignored.
        super.onRequestPermissionResult(requestCode, permissions, permissionsGranted);
        //handle permission result
        handlePermission(requestCode, permissionsGranted);
    }

    /**
     * This method is used to handle permission result on runtime.
     *
     * @param requestCode        - request code sent by the onRequestPermission method
     * @param permissionsGranted - array of permission granted
     */
    private void handlePermission(int requestCode, int[] permissionsGranted) {
        boolean status = true;
        //location request
        if (requestCode == REQUEST_LOCATION) {
            // Location needs both fine and coarse grants, in the order they were requested: index
            // 0 is fine and index 1 is coarse. If either is not granted, the stored location
            // callback gets false.
            if ((permissionsGranted.length > 0) && (permissionsGranted[0] == PackageManager.PERMISSION_GRANTED && permissionsGranted[1] == PackageManager.PERMISSION_GRANTED)) {
                Log.d(TAG, "[onRequestPermissionResult] Location permission granted");
            } else {
                Log.e(TAG, "[onRequestPermissionResult] Location permission denied");
                status = false;
            }
            //get the callback object from the array
            OnPermissionResultCallback callback = this.getPermissionCallbackByPermissionCode(REQUEST_LOCATION);
            if (callback != null) {
                callback.onPermissionResult(status);
            }
        } else if (requestCode == REQUEST_NOTIFICATIONS) {
            //notification request
            if ((permissionsGranted.length > 0) && (permissionsGranted[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.e(TAG, "[onRequestPermissionResult] Notification permission granted");
            } else {
                Log.e(TAG, "[onRequestPermissionResult] Notification permission denied");
                status = false;
            }
            //get the callback object from the array
            OnPermissionResultCallback callback = this.getPermissionCallbackByPermissionCode(REQUEST_NOTIFICATIONS);
            if (callback != null) {
                callback.onPermissionResult(status);
            }
        }
    }

    /********************************************************************************************************/
    /******************************************** Lifecycle *************************************************/
    /********************************************************************************************************/

    /**
     * This method is used to detect when the configuration changes, so we can change the status bar theme based on the user/device one.
     * Automatically triggered once the configuration changes happen.
     *
     * @param newConfig - new configuration data of the device
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean theme = false;
        //detect the current theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The computed flag is only logged. The theme actually sent is recomputed from the
            // context's configuration in notifyCurrentDeviceSystemTheme.
            theme = newConfig.isNightModeActive();
        } else {
            int nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                theme = true;
            }
        }
        Log.d(TAG, "[onConfigurationChanged] Night mode is enabled? " + theme);
        this.notifyCurrentDeviceSystemTheme();
    }

    /**
     * This method is used to handle navigation events .
     *
     * @param multitasking - helper flag used to detect if the device supports multitasking
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        //detect if is a tablet or not
        Activity activity = cordova.getActivity();
        //send resume event to all WebViews
        this.sendResumeEventToAllWebViews();
        // Tablets may rotate freely. Phone orientation is left to the manifest or the activity
        // settings. isTablet relies on a bool resource named "isTablet", and if it is missing,
        // getBoolean throws.
        if (this.isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // Monitoring stopped in onStop is restarted here using the same manager, because onStop
        // does not null it out.
        if (this.mNetworkManager != null) {
            //start network service
            this.mNetworkManager.startNetworkMonitoring();
        }
        //Enable back animation on the current WebView
        this.enableDisableAnimationForAllWebViews(true);
        //check for any pending permission
        this.checkForPendingPermissionResults();
        //notify current device
        this.notifyCurrentDeviceSystemTheme();
    }

    @Override
    public void onStop() {
        super.onStop();
        //unregister to network notification events
        if (this.mNetworkManager != null) {
            Log.d(TAG, "[onStop] Unregistering network events");
            // The manager is kept so onResume can restart monitoring, unlike onDestroy, which
            // releases it.
            this.mNetworkManager.stopNetworkMonitoring();
        }
        //Avoid back animation on all current WebViews
        this.enableDisableAnimationForAllWebViews(false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(TAG, "[onDestroy] Releasing resources");
        //destroy all WebViews
        this.destroyAllWebViews();
        //destroy and clean NetworkManager instance
        if (this.mNetworkManager != null) {
            Log.d(TAG, "[onDestroy] Unregistering network events");
            this.mNetworkManager.stopNetworkMonitoring();
            this.mNetworkManager = null;
        }
    }

    /**
     * This method is used to enable/disable the swipe animation on all the current opened WebViews
     *
     * @param enable - enable or disable flag
     */
    private void enableDisableAnimationForAllWebViews(boolean enable) {
        //check if the given value is valid
        if (this.mWebViewInstances != null) {
            //enable/disable animation instance has to be disabled on all WebViews instances
            for (WebViewManager manager : this.mWebViewInstances) {
                //check if the manager is valid
                if (manager != null) {
                    WebViewUtils webViewUtils = manager.getWebViewInstance();
                    //check if the WebViewUtils is valid as well
                    if (webViewUtils != null) {
                        // Runs from onStop with false and from onResume with true, so animations
                        // are paused only while the activity is stopped.
                        webViewUtils.enableOrDisableAnimation(enable, null);
                    } else {
                        Log.e(TAG, "[enableDisableAnimationForAllWebViews] WebView is in list but is null, that's strange");
                    }
                } else {
                    Log.e(TAG, "[enableDisableAnimationForAllWebViews] WebViewManager is null, skipping");
                }
            }
        } else {
            Log.e(TAG, "[enableDisableAnimationForAllWebViews] Cannot enable/disable animation for all WebViews, mWebViewUuids is null");
        }
    }

    /********************************************************************************************************/
    /********************************************** HELPERS *************************************************/
    /********************************************************************************************************/

    /**
     * This method is used to add the new webViewUtils object instance in the list.
     *
     * @param id           - WebView UUID
     * @param webViewUtils - WebViewUtils class instance
     * @return boolean - true if added successfully, false otherwise
     */
    private boolean addWebViewInstance(String id, WebViewUtils webViewUtils) {
        if (this.mWebViewInstances == null) {
            Log.e(TAG, "[addWebViewInstance] mWebViewInstances is null");
            //re-define raw object reference
            this.mWebViewInstances = new ArrayList<>();
            //add the web view instance reference object to the list
            if (webViewUtils != null) {
                return this.mWebViewInstances.add(new WebViewManager(this, id, webViewUtils));
            } else {
                Log.e(TAG, "[addWebViewInstance] WebView instances list and the WebView instance are null, cannot create a new WebViewManager object");
                return false;
            }
        } else {
            //add the web view instance reference object to the list
            return this.mWebViewInstances.add(new WebViewManager(this, id, webViewUtils));
        }
    }


    /**
     * This method is used to retrieve the WebViewUtils instance based on the given id.
     *
     * @param id - WebView UUID
     * @return WebViewUtils - class instance associated to uuid
     */
    private WebViewUtils getWebViewInstance(String id) {
        if (id == null || id.equals("")) {
            Log.e(TAG, "[getWebViewInstance] The given id is invalid");
            return null;
        } else {
            // Null and empty ids are rejected here, so the lookup below never calls equals on a
            // null uuid.
            return getWebViewInstanceById(id);
        }
    }

    /**
     * This method is used to retrieve the WebViewManager instance based on the given id.
     *
     * @param uuid - WebView UUID
     * @return WebViewManager - class instance associated to uuid
     */
    private WebViewManager getWebViewManagerById(final String uuid) {
        if (this.mWebViewInstances != null) {
            for (WebViewManager webViewManager : this.mWebViewInstances) {
                if (webViewManager != null) {
                    //if the current uuid is the same of the requested one
                    if (uuid.equals(webViewManager.getId())) {
                        //return the founded entry
                        return webViewManager;
                    }
                }
            }
            Log.e(TAG, "[getWebViewInstanceById] WebViewManager instance for " + uuid + " not found");
        } else {
            Log.e(TAG, "[getWebViewInstanceById] mWebViewInstances is null");
        }
        //in case the current id is not found, return null
        return null;
    }

    /**
     * This method is used to retrieve the WebViewUtils instance based on the given uuid
     *
     * @param uuid - uuid used to find the WebViewInstance
     * @return WebViewUtils class instance associated to
     */
    private WebViewUtils getWebViewInstanceById(final String uuid) {
        if (this.mWebViewInstances != null) {
            //check if the current matches
            for (WebViewManager manager : this.mWebViewInstances) {
                if (manager != null) {
                    //if the current uuid is the same of the requested one
                    if (uuid.equals(manager.getId())) {
                        //get the class instance
                        return manager.getWebViewInstance();
                    }
                }
            }
            Log.e(TAG, "[getWebViewInstanceById] WebView instance for " + uuid + " not found");
        } else {
            Log.e(TAG, "[getWebViewInstanceById] mWebViewInstances is null");
        }
        //return result
        return null;
    }

    /**
     * This method is used to determine if at least one WebView instance is shown.
     *
     * @param activeWebViewUuid - uuid of the current active webView
     * @return boolean - combined flag
     */
    private boolean isAtLeastOneWebViewShown(final String activeWebViewUuid) {
        try {
            if (this.mWebViewInstances != null) {
                //define local variables
                Map<String, Boolean> shownWebViewsMap = new HashMap<>();
                //get all the uuids
                for (WebViewManager webViewManager : this.mWebViewInstances) {
                    //check if the WebView is actually shown
                    if (webViewManager.isWebViewShown()) {
                        // only for webviews not equal to the active one
                        String currentUuid = webViewManager.getId();
                        if (activeWebViewUuid != null) {
                            if (!activeWebViewUuid.equals(currentUuid)) {
                                shownWebViewsMap.put(currentUuid, true);
                            }
                        } else {
                            //no active uuid given, count every shown WebView
                            shownWebViewsMap.put(currentUuid, true);
                        }
                    }
                }
                //return the result
                return shownWebViewsMap.size() > 0;
            } else {
                Log.e(TAG, "[getWebViewInstanceById] mWebViewInstances is null, cannot determine if at least one WebView is shown");
            }
        } catch (Exception ex) {
            Log.e(TAG, "[getWebViewInstanceById] Exception occured, reason: " + ex.getCause());
        }
        return false;
    }

    /**
     * This method is used to retrieve all the valid WebViewUtils instances.
     *
     * @return ArrayList - list of WebViewUtils instances, null if the instances list is null
     */
    private ArrayList<WebViewUtils> getAllWebViewInstances() {
        //check if the current object is valid,to avoid throw of exceptions
        if (this.mWebViewInstances != null) {
            //create a new list
            ArrayList<WebViewUtils> currentWebViewInstances = new ArrayList<>();
            //check all instances
            for (WebViewManager manager : this.mWebViewInstances) {
                if (manager != null) {
                    WebViewUtils webViewUtils = manager.getWebViewInstance();
                    if (webViewUtils != null) {
                        currentWebViewInstances.add(webViewUtils);
                    }
                }
            }
            //return instances
            return currentWebViewInstances;
        } else {
            Log.e(TAG, "[getWebViewInstanceById] mWebViewInstances is null");
            return null;
        }
    }

    /**
     * This method is used to check if a WebViewUtils instance is being created or not for a specific WebViewUtils object.
     *
     * @param id - desired uuid
     * @return Boolean - object instance containing the result of the operation
     */
    private Boolean isWebViewBeingCreated(String id) {
        //check if the given id is valid
        if (id == null || id.equals("")) {
            Log.e(TAG, "[isWebViewBeingCreated] The given id is invalid");
            return null;
        } else {
            if (this.mCreatingWebViewUuids != null) {
                //check if the current list contains the desired uuid
                for (String uuid : this.mCreatingWebViewUuids) {
                    // Any match returns true. An empty or missing list means "not being created".
                    if (uuid.equals(id)) {
                        //return true if at least one uuid is found
                        return true;
                    }
                }
            }
            //return false by default
            return false;
        }
    }

    /**
     * This method is used to retrieve the current WebViewManager.EventHelper instance by its uuid.
     *
     * @param uuid - desired uuid associated to the current WebView
     * @return WebViewManager.EventHelper class instance associated to the given uuid
     */
    private WebViewManager.EventHelper getEventHelperById(final String uuid) {
        WebViewManager.EventHelper eventHelper = null;
        if (this.mEventsTmp != null) {
            //check if the current matches
            for (WebViewManager.EventHelper current : this.mEventsTmp) {
                // The uuid must be non-null. The first matching helper wins.
                if (uuid.equals(current.getEventId())) {
                    eventHelper = current;
                    break;
                }
            }
            //check if the current result is null or not
            if (eventHelper == null) {
                Log.e(TAG, "[getEventHelperById] No EventHelper object found");
            }
        } else {
            Log.e(TAG, "[getEventHelperById] mEventsTmp is null");
            return null;
        }
        //return result
        return eventHelper;
    }

    /**
     * This method is used to remove the WebViewManager instance associated to the given id from the list.
     *
     * @param id - WebView UUID
     * @return boolean - result
     */
    private boolean removeWebViewInstanceById(String id) {
        //check if the list of instances is null
        if (this.mWebViewInstances != null) {
            //loop list until it finds the desired instance
            for (WebViewManager manager : this.mWebViewInstances) {
                if (manager != null && id.equals(manager.getId())) {
                    // Returning right after remove keeps the for-each loop from continuing over
                    // the changed list, so no ConcurrentModificationException occurs.
                    return this.mWebViewInstances.remove(manager);
                }
            }
            Log.e(TAG, "[removeWebViewInstanceById] WebView instance for" + id + " not found");
        } else {
            Log.e(TAG, "[removeWebViewInstanceById] mWebViewInstances is null");
        }
        return false;
    }

    /**
     * This method is used to determine if the current activity is a tablet or not by reading the correct resource item.
     *
     * @return result flag
     */
    private Boolean isTablet(Activity activity) {
        String packageName = activity.getPackageName();
        // getIdentifier returns 0 when the resource is missing, and getBoolean(0) then throws
        // Resources.NotFoundException.
        int res = activity.getResources().getIdentifier("isTablet", "bool", packageName);
        return activity.getResources().getBoolean(res);
    }

    /**
     * This method is used to send the onResume() event to all the WebViewUtils instances and start back the work they were doing before the onStop() was called.
     */
    private void sendResumeEventToAllWebViews() {
        //get webviews list
        ArrayList<WebViewUtils> webViewInstances = this.getAllWebViewInstances();
        //check if is valid
        if (webViewInstances != null) {
            //check for all instances
            for (WebViewUtils webViewUtils : webViewInstances) {
                //start all works
                webViewUtils.onResume();
            }
        } else {
            Log.e(TAG, "[sendResumeEventToAllWebViews] No WebView instances found, resume event will be ignored.");
        }
    }

    /**
     * This method is used to close all WebView instances.
     */
    private void destroyAllWebViews() {
        //check if the given value is valid
        if (this.mWebViewInstances != null) {
            //Close all WebView instances
            for (WebViewManager manager : this.mWebViewInstances) {
                //check if the manager is valid
                if (manager != null) {
                    WebViewUtils webViewUtils = manager.getWebViewInstance();
                    //check if the WebViewUtils is valid as well
                    if (webViewUtils != null) {
                        // No callback is passed because closing on destroy has nobody to reply to.
                        webViewUtils.closeWebView(true, null, null);
                    } else {
                        Log.e(TAG, "[enableDisableAnimationForAllWebViews] WebView is in list but is null, that's strange");
                    }
                } else {
                    Log.e(TAG, "[enableDisableAnimationForAllWebViews] WebViewManager is null, skipping");
                }
            }
        } else {
            Log.e(TAG, "[enableDisableAnimationForAllWebViews] Cannot enable/disable animation for all WebViews, mWebViewUuids is null");
        }
    }

    /**
     * This method is used to subscribe all the stored events to the current WebViewUtils object instance.
     *
     * @param webViewUtils - current WebViewUtils object class instance
     * @param uuid         - current WebView's uuid
     * @param readyObject  - callback object used to notify which WebViewUtils is ready
     */
    private void subscribeEvents(WebViewUtils webViewUtils, final String uuid, final OnReadyCallback readyObject) {
        //check if the current WebViewUtils instance is valid or not
        if (webViewUtils != null && this.mEventsTmp != null) {
            //try to retrieve the EventHelper instance
            WebViewManager.EventHelper eventHelper = getEventHelperById(uuid);
            //subscribe to the events
            if (eventHelper != null) {
                for (String eventName : eventHelper.getEventsList()) {
                    // An unknown event name here throws IllegalArgumentException out of the
                    // creation callback, and it is not caught in this method.
                    webViewUtils.registerPageEventMethodCallback(PageStatusEnum.valueOf(eventName), null);
                }
                //make sure to clean the subscriptions
                eventHelper.removeAllEvents();
                //remove the current eventHelper reference object from the stack
                this.mEventsTmp.remove(eventHelper);
            } else {
                Log.e(TAG, "[subscribeEvents] No events to subscribe to");
            }
        } else {
            Log.e(TAG, "[subscribeEvents] Events tmp is null or WebView instance is not valid, cannot subscribe events");
        }
        //notify ready value
        readyObject.onReady(webViewUtils);
    }

    /**
     * This method is used to check if there are any pending permission result to verify.
     */
    private void checkForPendingPermissionResults() {
        //check if valid
        if (this.mPermissionManagerRequests != null && this.mPermissionManagerRequests.size() > 0) {
            Context context = this.cordova.getContext();
            //check if valid
            if (context != null) {
                // Each stored request is resolved against the current grant state. The whole list
                // is then cleared, so every pending callback fires at most once per resume.
                Log.d(TAG, "[checkForPendingPermissionResults] Location permission request result: " + checkForPermissionManagerObject(context, getPermissionManagerByPermissionCode(this.REQUEST_LOCATION)));
                Log.d(TAG, "[checkForPendingPermissionResults] Notification permission request result: " + checkForPermissionManagerObject(context, getPermissionManagerByPermissionCode(this.REQUEST_NOTIFICATIONS)));
                //clear the array
                this.mPermissionManagerRequests.clear();
            } else {
                Log.e(TAG, "[checkForPendingPermissionResults] Context is null, cannot check for pending permission results");
            }
        } else {
            Log.d(TAG, "[checkForPendingPermissionResults] No permission requests found");
        }
    }

    /**
     * @param permissionCode - permission request code
     * @return PermissionManager - object class instance associated to the given permission code
     */
    private PermissionManager getPermissionManagerByPermissionCode(int permissionCode) {
        if (this.mPermissionManagerRequests != null) {
            for (PermissionManager manager : this.mPermissionManagerRequests) {
                // The first manager with the code wins, even if later duplicates exist.
                if (manager.getPermissionCode() == permissionCode) {
                    return manager;
                }
            }
        } else {
            Log.e(TAG, "[getPermissionCallbackByPermissionCode] PermissionManager array is null");
        }
        return null;
    }

    /**
     * @param permissionCode - permission request code
     * @return OnPermissionResultCallback - object callback used to communicate the permission result to the outside
     */
    private OnPermissionResultCallback getPermissionCallbackByPermissionCode(int permissionCode) {
        if (this.mPermissionManagerRequests != null) {
            for (PermissionManager manager : this.mPermissionManagerRequests) {
                if (manager.getPermissionCode() == permissionCode) {
                    return manager.getCallback();
                }
            }
        } else {
            Log.e(TAG, "[getPermissionCallbackByPermissionCode] PermissionManager array is null");
        }
        return null;
    }

    /**
     * @param permissionManagerId - this is the permission request id
     */
    private void removePermissionManagerRequest(int permissionManagerId) {
        if (this.mPermissionManagerRequests != null) {
            PermissionManager managerToRemove = null;
            //get the request
            for (PermissionManager manager : this.mPermissionManagerRequests) {
                if (manager.getPermissionCode() == permissionManagerId) {
                    managerToRemove = manager;
                    break;
                }
            }

            //delete the current request
            if (managerToRemove != null) {
                // Only the first manager with this code is removed. Later duplicates stay until
                // checkForPendingPermissionResults clears the list.
                this.mPermissionManagerRequests.remove(managerToRemove);
            } else {
                Log.e(TAG, "[getPermissionCallbackByPermissionCode] Cannot find a PermissionManager with associated code: " + permissionManagerId);
            }
        } else {
            Log.e(TAG, "[removePermissionManagerRequest] PermissionManager array is null");
        }
    }
}
