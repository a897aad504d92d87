package webview.helper.plugin.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webview.helper.plugin.interfaces.JavascriptCallback;
import webview.helper.plugin.utils.Utils;
import webview.helper.plugin.utils.sql.SQLitePlugin;

public class BridgeInterface {

    private final String TAG = "BridgeInterface";

    // Static constants
    public static final String LAUNCHER_PLUGIN_PACKAGE_NAME = "com.hutchind.cordova.plugins.launcher.Launcher";
    public static final String NETWORK_PLUGIN_PACKAGE_NAME = "com.belsaria.network.NetworkPlugin";
    public static final String MULTIMEDIA_PLUGIN_PACKAGE_NAME = "com.belsaria.multimedia.MultimediaPlugin";

    // Private constants
    private final String BRIDGE_CALL_IDENTIFIER_ID = "id";
    private final String BRIDGE_METHOD_KEY = "method";
    private final String BRIDGE_FIRST_PARAMETER_KEY = "param";
    private final String BRIDGE_SECOND_PARAMETER_KEY = "param1";

    // Spliced into JavaScript as the result, so they are JavaScript string literals
    private final String BRIDGE_METHOD_NOT_FOUND_ERROR = "\"Method not found\"";
    private final String BRIDGE_METHOD_MALFORMED_ERROR = "\"Activity instance not found\"";

    //*********
    // Fields
    //*********
    private final Activity mActivity;
    private final WebView mWebView;
    private final Context mContext;

    private final String mUuid;

    private final Utils mUtils;

    // SQLite
    private final SQLitePlugin mSqlitePlugin;
    private String mCurrentProjectId;

    // Calls that has to be paused
    // because sql commands has to be initialized first
    private final ArrayList<String> mPausedSqlResults;

    // True while sql results must be held back
    private Boolean isSqlExecutionPaused;

    // Reflected classes and instances
    private Class<?> mLauncherPluginClass;
    private Object mLauncherPluginInstance;

    private Class<?> mNetworkPluginClass;
    private Object mNetworkPluginInstance;

    private Class<?> mMultimediaPluginClass;
    private Object mMultimediaPluginInstance;

    // Contains the result id for a permission request via reflection
    private static String mPermissionReflectionId = "";

    // To call everything from kotlin i need to use static references
    // Do not reference to the webview directly otherwise you will get memory leaks as result
    // this reference is used by pure java plugins to propagate the operation result through reflection
    private static SoftReference<Activity> mStaticActivity;

    private static SoftReference<ArrayList<BridgeHelper>> mStaticWebViews;

    public BridgeInterface(Context context) {
        mContext = context;
        mUuid = null;
        mWebView = null;
        mActivity = null;
        mSqlitePlugin = null;
        mCurrentProjectId = null;
        mUtils = Utils.getInstance();
        mPausedSqlResults = new ArrayList<>();
        isSqlExecutionPaused = false;
    }

    public BridgeInterface(String uuid, Context context, WebView webView, Activity activity) {
        mUuid = uuid;
        mWebView = webView;
        mActivity = activity;
        mContext = context;

        mSqlitePlugin = new SQLitePlugin(context, new JavascriptCallback() {
            @Override
            public void onSuccess(int result, String id) {
                evaluateJsCommand("if(_nativeWebView != undefined) { _nativeWebView.sendCallback(`" + escapeTemplateLiteral(id) + "`, `" + result + "`, true); }");
            }

            @Override
            public void onSuccess(String result, String id) {
                evaluateJsCommand("if(_nativeWebView != undefined) { _nativeWebView.sendCallback(`" + escapeTemplateLiteral(id) + "`, " + result + ", true); }");
            }

            @Override
            public void onSuccess(Boolean result, String id) {
                evaluateJsCommand("if(_nativeWebView != undefined) { _nativeWebView.sendCallback(`" + escapeTemplateLiteral(id) + "`, " + result + ", true); }");
            }

            @Override
            public void onError(int result, String id) {
                evaluateJsCommand("if(_nativeWebView != undefined) { _nativeWebView.sendCallback(`" + escapeTemplateLiteral(id) + "`, `" + result + "`, false); }");
            }

            @Override
            public void onError(Boolean result, String id) {
                evaluateJsCommand("if(_nativeWebView != undefined) { _nativeWebView.sendCallback(`" + escapeTemplateLiteral(id) + "`, " + result + ", false); }");
            }
        });
        mCurrentProjectId = null;
        mUtils = Utils.getInstance();

        mPausedSqlResults = new ArrayList<>();
        isSqlExecutionPaused = false;

        // Set the activity through a softReference, so memory leak is avoided
        mStaticActivity = new SoftReference<>(mActivity);

        // Create the webViews array only when is null or was cleared, then add every new webView to it
        if(mStaticWebViews == null || mStaticWebViews.get() == null) {
            // Same for this array
            mStaticWebViews = new SoftReference<>(new ArrayList<>());
        }

        // Add the webView instance to the array
        addWebViewStatically(uuid, webView);

        mPermissionReflectionId = "";

        // Try to initialize reflection
        initializePluginsForReflection();
    }

    public void onResume() {
        managePermissionResultAndResume();
    }

    // This method is needed in order to be able to know
    // the current user project id
    // this is required in order to manage some js
    // methods that has to operate inside its sandbox
    // The project id is the tenth segment of the url
    public void setProjectId(String url) {
        try {
            // Check that a url has been given
            if(url == null) {
                Log.e(TAG, "[setProjectId] Url is null, cannot set project id");
                return;
            }

            // Now split the url string
            String[] split = url.split("/");

            // If the length is greater then manage
            if(split.length > 9) {
                if(mSqlitePlugin != null) {
                    mCurrentProjectId = split[9];
                    mSqlitePlugin.setCurrentProjectId(mCurrentProjectId);

                    Log.d(TAG, "[setProjectId] Project id is: " + mCurrentProjectId);
                } else {
                    Log.e(TAG, "[setProjectId] Cannot set projectId, SqlPlugin instance is null");
                }
            } else {
                Log.e(TAG, "[setProjectId] Unable to set current project id because we received a wrong URL");
            }
        } catch (Exception e) {
            Log.e(TAG, "[setProjectId] Unable to set the current project id, exception was raised while parsing the given URL: " + e.getCause());
        }
    }

    // Utility method, it avoid sharing variable and other sensible stuff
    public String getProjectId() {
        return mCurrentProjectId;
    }

    // This method is used to send the javascript command back the webView
    // While sql execution is paused the command is queued instead
    // Keep in mind we need this method because callbacks in java still are part
    // of the handled thread, so to keep the UI thread you must deal with the Activity
    // instance, the action must be sent and handled to the main thread
    public void evaluateJsCommand(String command) {
        if(isSqlExecutionPaused) {
            Log.d(TAG, "[evaluateJsCommand] SQL execution is paused, this query result will be sent after a resume call");
            mPausedSqlResults.add(command);
        } else {
            mActivity.runOnUiThread(() -> mWebView.evaluateJavascript(command, null));
        }
    }

    // This method is needed in order to re initialize
    // all the internal cordova-sqlite-queries stuff
    // and then send every result queued while paused
    private void initializeSqlSupport() {
        // Initialize some cordova support stuff
        // Now give control on the ui thread
        mActivity.runOnUiThread(() ->
                mWebView.evaluateJavascript("cordovaManager._oCordovaDbManager.init();"
                        ,result -> {
                            // Set the state to operable
                            isSqlExecutionPaused = false;

                            // Send anything that was previously blocked
                            int count = mPausedSqlResults.size();
                            if(count != 0) {
                                Log.d(TAG, "[initializeSqlSupport] Commands count to be resumed: " + count);

                                for (String command : mPausedSqlResults) {
                                    evaluateJsCommand(command);
                                }

                                // If everything is ok clear
                                mPausedSqlResults.clear();
                            } else {
                                Log.d(TAG, "[initializeSqlSupport] No commands to be resumed");
                            }
                        }));
    }

    // JavaScriptInterface methods
    // SQLite methods

    @JavascriptInterface
    public void open(String dbName) throws JSONException {
        handleQuery(dbName);
    }

    @JavascriptInterface
    public void close(String dbName) throws JSONException {
        handleQuery(dbName);
    }

    @JavascriptInterface
    public void delete(String dbName) throws JSONException {
        handleQuery(dbName);
    }

    @JavascriptInterface
    public void echoValue(String echo) throws JSONException {
        handleQuery(echo);
    }

    @JavascriptInterface
    public void closeAndCleanUp(String dbInfo) throws JSONException {
       handleQuery(dbInfo);
    }

    @JavascriptInterface
    public void executeSqlBatch(String array) throws JSONException {
        handleExecQuery(array);
    }

    @JavascriptInterface
    public void backgroundExecuteSqlBatch(String array) throws JSONException {
        // Handled the same way as executeSqlBatch
        handleExecQuery(array);
    }

    @JavascriptInterface
    public void executeSql(String array) throws JSONException {
        handleExecQuery(array);
    }

    @JavascriptInterface
    public void isLocalDatabaseEnabled(String request) throws JSONException {
        String id = getCallbackIdentifier(request);

        // Make some pre checks
        if(mActivity == null) {
            Log.e(TAG, "[isLocalDatabaseEnabled] Activity is invalid");
            mSqlitePlugin.notifyBoolean(false, id);
            return;
        }

        if(mSqlitePlugin == null) {
            Log.e(TAG, "[isLocalDatabaseEnabled] SqlitePlugin not valid");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
            return;
        }

        // Now get all the paths needed
        String rootPath = Environment.getDataDirectory().getAbsolutePath();

        if (Build.VERSION.SDK_INT > 23) {
            rootPath = mActivity.getDataDir().getAbsolutePath();
        }

        // /data/data/<package name>/databases/<db name>.db
        String sqlDatabasePath = rootPath + "/databases";

        // /data/data/<package name>/files/files/<project id>/<db name>.db
        String zipDatabasePath = rootPath + "/files/files/" + mCurrentProjectId;

        // The database name to search in the folders
        String name = "DomusPad";

        // 0. Check if is present in the default folder
        // as you can see we don't save the database
        // with .db extension
        boolean isDbFound = searchFileInSandbox(sqlDatabasePath, name);

        if(isDbFound) {
            mSqlitePlugin.notifyBoolean(true, id);
            return;
        }

        // If not search in the zip folder
        // otherwise till is not found
        isDbFound = searchFileInSandbox(zipDatabasePath, name);

        if(isDbFound) {
            mSqlitePlugin.notifyBoolean(true, id);
            return;
        }

        // We have to check also the db with .db extension
        isDbFound = searchFileInSandbox(zipDatabasePath, name + ".db");

        if(isDbFound) {
            mSqlitePlugin.notifyBoolean(true, id);
        } else {
            Log.e(TAG, "[isLocalDatabaseEnabled] No db found for: " + name);
            mSqlitePlugin.notifyBoolean(false, id);
        }
     }

    // LAN related methods
    @JavascriptInterface
    public void initialize(final String request) throws Exception {
        // Try to initialize everything related to this device
        invokeNetworkPluginGeneric(request, "initialize", false);
        // Try to initialize multimedia stuff
        invokeMultimediaPluginGeneric(request, "initialize", false);
    }

    @JavascriptInterface
    public void startBonjourDiscovery(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "startBonjourDiscovery");

        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // The serviceNamePrefix is the first parameter
            String prefix = object.getString(BRIDGE_FIRST_PARAMETER_KEY);

            int timeout = -1;
            try {
                // Instead if present store the second array
                // parameter as a timeout
                timeout = params.getInt(1);
            } catch (JSONException exception) {/*Ignore this expceiton*/}

            boolean isDnlaRequired = true;
            try {
                isDnlaRequired = params.getBoolean(2);
            } catch (JSONException exception) {/*Ignore this expceiton*/}

            method.invoke(mNetworkPluginInstance, id, prefix, timeout, isDnlaRequired, mActivity);
        } else {
            Log.e(TAG, "[startBonjourDiscovery] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void stopBonjourDiscovery(final String request) throws Exception {
        // Try to invoke the method
        invokeNetworkPluginGeneric(request, "stopBonjourDiscovery", false);
    }

    @JavascriptInterface
    public void getDiscoveredBonjourServices(final String request) throws Exception {
        // Try to invoke the method
        invokeNetworkPluginGeneric(request, "getDiscoveredBonjourServices", false);
    }

    @JavascriptInterface
    public void makeRestfullCall(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Make a reflection check
        if(mNetworkPluginClass == null) {
            Log.e(TAG, "[makeRestfullCall] NetworkPlugin not installed");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
            return;
        }

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "makeRestfullCall");
        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            method.invoke(mNetworkPluginInstance, id, params);
        } else {
            Log.e(TAG, "[makeRestfullCall] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void searchNewDevices(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "searchNewDevices");

        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // The unique difference here is that the method need an activity instance
            method.invoke(mNetworkPluginInstance, id, params, mActivity);
        } else {
            Log.e(TAG, "[searchNewDevices] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void connectToNetwork(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "connectToNetwork");

        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // The unique difference here is that the method need an activity instance
            method.invoke(mNetworkPluginInstance, id, params, mActivity);
        } else {
            Log.e(TAG, "[connectToNetwork] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void suggestNetworkConnection(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "suggestNetworkConnection");

        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // Same as above
            String ssid = params.getString(0);

            String password = null;

            try {
                // Try to look at the index 1 and possibly store the password
                password = params.getString(1);
            } catch (JSONException ignore) {
                // You must consider the fact that
                // a password is not required
            }

            // Try to call the reflected method
            method.invoke(mNetworkPluginInstance, id, ssid, password, mActivity);
        } else {
            Log.e(TAG, "[suggestNetworkConnection] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void connectOverTcp(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "connectOverTcp");

        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // The host to connect
            String host = null;

            // The port as second arguments
            int port = 8899;
            // The optional timeout as third arguments
            int timeout = 30;

            try {
                // The host parameter
                host = params.getString(0);
            } catch (JSONException ignore) {
                // No need to handle this situation
                // just avoid raising the exception
            }

            try {
                // The port parameter
                port = params.getInt(1);
            } catch (JSONException ignore) {
                // No need to handle this situation
                // just avoid raising the exception
            }

            try {
                // The timeout parameter
                timeout = params.getInt(2);
            } catch (JSONException ignore) {
                // No need to handle this situation
                // just avoid raising the exception
            }

            // Try to call the reflected method
            method.invoke(mNetworkPluginInstance, id, host, port, timeout);
        } else {
            Log.e(TAG, "[connectOverTcp] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void sendMessageOverTcp(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "sendMessageOverTcp");

        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // The host to send the message to
            String host = null;
            // The message to send
            String message = null;

            try {
                // The host parameter
                host = params.getString(0);
            } catch (JSONException ignore) {
                // No need to handle this situation
                // just avoid raising the exception
            }

            try {
                // The message parameter
                message = params.getString(1);
            } catch (JSONException ignore) {
                // No need to handle this situation
                // just avoid raising the exception
            }

            // Try to call the reflected method
            method.invoke(mNetworkPluginInstance, id, host, message);
        } else {
            Log.e(TAG, "[sendMessageOverTcp] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void closeTcpConnection(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "closeTcpConnection");

        if(method != null) {
            JSONObject object = new JSONObject(request);
            JSONArray params = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // The host to send the message to
            String host = null;

            try {
                // The host parameter
                host = params.getString(0);
            } catch (JSONException ignore) {
                // No need to handle this situation
                // just avoid raising the exception
            }

            // Try to call the reflected method
            method.invoke(mNetworkPluginInstance, id, host);
        } else {
            Log.e(TAG, "[closeTcpConnection] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void registerNetworkListener(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, "registerNetworkListener");

        if(method != null) {
            boolean enable = true;

            try {
                JSONObject object = new JSONObject(request);
                enable = object.getBoolean(BRIDGE_SECOND_PARAMETER_KEY);
            } catch (JSONException ignore) {
                // no worries
            }

            // Try to call the reflected method
            method.invoke(mNetworkPluginInstance, id, enable, mActivity);
        } else {
            Log.e(TAG, "[registerNetworkListener] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void isLocationEnabled(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeNetworkPluginGeneric(request, "isLocationEnabled", true);
    }

    @JavascriptInterface
    public void requestLocationPermission(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeNetworkPluginGeneric(request, "requestLocationPermission", true);
    }

    @JavascriptInterface
    public void requestBluetoothPermission(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeNetworkPluginGeneric(request, "requestBluetoothPermission", true);
    }

    @JavascriptInterface
    public void requestNeededPermission(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeMultimediaPluginGeneric(request, "requestNeededPermission", true);
    }

    @JavascriptInterface
    public void turnOnBluetooth(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeNetworkPluginGeneric(request, "turnOnBluetooth", true);
    }

    @JavascriptInterface
    public void openLocationSettings(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeNetworkPluginGeneric(request, "openLocationSettings", true);
    }

    @JavascriptInterface
    public void getCurrentSsid(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeNetworkPluginGeneric(request, "getCurrentSsid", true);
    }

    // Launcher methods

    @JavascriptInterface
    public void canLaunch(final String request) throws Exception {
        // Try to call the specific method
        invokeAppLauncherPluginGeneric(request, "canLaunchThroughReflection");
    }

    @JavascriptInterface
    public void launch(final String request) throws Exception {
        // Try to call the specific method
        invokeAppLauncherPluginGeneric(request, "launchThroughReflection");
    }

    // Touch display methods

    @JavascriptInterface
    public String isTouch() throws Exception {
        // Get only the context
        Context context = getContext();
        String errorResponse = new JSONObject().put("isTouch", false).toString();

        // Use our utils
        Pair<Boolean, Pair<String, String>> akuvox = mUtils.isAkuvoxTouch();
        Pair<Boolean, String> zykronix = mUtils.isZykronixTouch(context);

        Pair<String, String> currentAkuvoxFlavour = akuvox.second;
        boolean isAkuvox = akuvox.first;
        boolean isZykronix = zykronix.first;

        if(!isAkuvox && !isZykronix) {
            Log.d(TAG, "[isTouch] Not running an Akuvox o Zykronix device");
            return errorResponse;
        }

        try {
            // Create the response structure
            JSONObject object = new JSONObject();

            // These fields are required regardless of the case
            String manufacturer;

            // Call the result
            if(isAkuvox) {
                manufacturer = "Akuvox";

                object.put("flavour", currentAkuvoxFlavour.first);

                // Then retrieve the specific internal model
                // this one is common in 4 and 10 inch ones
                String model = "unknown";
                int size = 0;

                try {
                    model = mUtils.getAkuvoxDeviceModel();

                    // Now parse some values
                    String modelString = mUtils.parseAkuvoxModelString(model);
                    Utils.AkuvoxDeviceModel deviceModel = Utils.AkuvoxDeviceModel.fromString(modelString);

                    // Everything went ok
                    if (deviceModel != null) {
                        switch (deviceModel) {
                            case AKUVOX_4_INCH:
                                size = 4;
                                break;

                            case AKUVOX_10_INCH_PRE_RELEASE_1:
                            case AKUVOX_10_INCH_PRE_RELEASE_2:
                            case AKUVOX_10_INCH:
                                size = 10;
                                break;

                            default:
                                Log.e(TAG, "[isTouch] Device model: " + deviceModel.name() + " is unknown");
                                break;
                        }
                    } else {
                        Log.e(TAG, "[isTouch] Cannot retrieve device model, it will be set as unknown");
                    }
                } catch (Exception exception) {
                    Log.e(TAG, "[isTouch] Cannot determine Akuvox model, reason: " + exception.getCause());
                }

                object.put("model", model);
                object.put("size", size);
                object.put("androidVersion", Build.VERSION.RELEASE);
            } else {
                manufacturer = "Zykronix";
                object.put("flavour", zykronix.second);
            }

            // Now put the flag, manufacturer and return a string
            object.put("isTouch", true);
            object.put("manufacturer", manufacturer);

            return object.toString();
        } catch (Exception e) {
            Log.e(TAG, "[isTouch] Cannot determine if running an Akuvox o Zykronix device, reason: " + e.getCause());
        }

        // In every other case return the default response
        return errorResponse;
    }

    @JavascriptInterface
    public String isAkuvox(final String request) throws Exception {
        // Try to retrieve the info
        Pair<Boolean, Pair<String, String>> retrieved = mUtils.isAkuvoxTouch();

        // Splitting are pairs
        boolean isTouch = retrieved.first;
        Pair<String, String> flavour = retrieved.second;

        // Now create a generic json object
        JSONObject object = new JSONObject();

        object.put("isTouch", isTouch);
        object.put("flavour", flavour.first);
        object.put("label", flavour.second);

        // Now transform all to string
        String result = object.toString();

        // Notify only if necessary
        if(request != null) {
            // In this case we send the result as it is
            onReflectionCommandReceived(getCallbackIdentifier(request), result, false, true);
        }

        // Return the string
        return result;
    }

    // redirect the original method
    @JavascriptInterface
    public String isAkuvox() throws Exception {
        return isAkuvox(null);
    }

    @JavascriptInterface
    public String isZykronix(final String request) throws Exception {
        // Use the context
        Context context = getContext();

        // Try to retrieve the info
        Pair<Boolean, String> retrieved = mUtils.isZykronixTouch(context);

        // Splitting are pairs
        boolean isTouch = retrieved.first;
        String flavour = retrieved.second;

        // Now create a generic json object
        JSONObject object = new JSONObject();

        object.put("isTouch", isTouch);
        object.put("flavour", flavour);

        // Now transform all to string
        String result = object.toString();

        // Notify only if necessary
        if(request != null) {
            // In this case we send the result as it is
            onReflectionCommandReceived(getCallbackIdentifier(request), result, false, true);
        }

        // Return the string
        return result;
    }

    // redirect the original method
    @JavascriptInterface
    public String isZykronix() throws Exception {
        return isZykronix(null);
    }

    // Other methods
    @JavascriptInterface
    public void openAppLink(final String request) throws Exception {
        // Try to compose an array request
        if(mActivity != null) {
            JSONObject object = new JSONObject(request);
            Uri url = Uri.parse(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            // Now make this call available
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } else {
            Log.e(TAG, "[openAppLink] Invalid activity instance, operation failed");
            onReflectionCommandReceived(getCallbackIdentifier(request), BRIDGE_METHOD_MALFORMED_ERROR, false, false);
        }
    }

    // Multimedia methods

    @JavascriptInterface
    public void loginWithAmazon(final String request) throws Exception {
        String id = getCallbackIdentifier(request);

        // Will be used to remember what method has to be invoked
        boolean isForcedLogin = true;

        try {
            JSONObject object = new JSONObject(request);
            isForcedLogin = object.getBoolean(BRIDGE_FIRST_PARAMETER_KEY);
        } catch (JSONException exception) {
            // By default we set this flag
            // so if anything goes wrong the operation will be safe
        }

        // Now try to invoke it
        Method login = getClassMethod(mMultimediaPluginClass, "loginWithAmazon");
        if(login != null && mActivity != null) {
            if(isForcedLogin) {
                // No need to re init the method
                // we eed to get the specific method with 3 parameters
                login = getSpecificMethod(mMultimediaPluginClass, "loginWithAmazon", 3);

                // Extract the optional login mode
                boolean fallbackMode = false;

                try {
                    JSONObject object = new JSONObject(request);
                    fallbackMode = object.getBoolean(BRIDGE_SECOND_PARAMETER_KEY);
                } catch (JSONException exception) {
                    // By default we set this flag
                    // so if anything goes wrong the operation will be safe
                }


                if(login != null) {
                    // Now call the method as specific
                    login.invoke(mMultimediaPluginInstance, id, mActivity, fallbackMode);
                } else {
                    Log.e(TAG, "[loginWithAmazon] Method not found, operation failed");
                    onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
                }
            } else {
                getSpecificMethod(mMultimediaPluginClass, "loginWithAmazon", 2).invoke(mMultimediaPluginInstance, id, mActivity);
            }
        } else {
            Log.e(TAG, "[loginWithAmazon] Method or Activity are invalid, operation failed");
            onReflectionCommandReceived(id, BRIDGE_METHOD_MALFORMED_ERROR, false, false);
        }
    }

    @JavascriptInterface
    public void authorizeWithAmazon(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeMultimediaPluginGeneric(request, "authorizeWithAmazon", true);
    }

    @JavascriptInterface
    public void loginWithSpotify(final String request) throws Exception {
        try {
            String id = getCallbackIdentifier(request);
            JSONObject object = new JSONObject(request);

            // To find the method
            Method method = getClassMethod(mMultimediaPluginClass, "loginWithSpotify");

            if(method != null) {
                String clientId = object.getString(BRIDGE_FIRST_PARAMETER_KEY);
                String redirectUri = object.getString(BRIDGE_SECOND_PARAMETER_KEY);

                // Invoke
                method.invoke(mMultimediaPluginInstance, id, clientId, redirectUri, mActivity);
            } else {
                Log.e(TAG, "[loginWithSpotify] Argh! This method is not declared inside the MultimediaPlugin");
                onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
            }

        } catch (JSONException e) {
            Log.e(TAG, "[loginWithSpotify] Cannot parse the received parameters");
        }
    }

    @JavascriptInterface
    public void isSignedInWithAmazon(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeMultimediaPluginGeneric(request, "isSignedInWithAmazon", true);
    }

    @JavascriptInterface
    public void isSignedInWithSpotify(final String request) throws Exception {
        // Try to invoke the method without Activity support
        invokeMultimediaPluginGeneric(request, "isSignedInWithSpotify", false);
    }

    @JavascriptInterface
    public void getTokenWithAmazon(final String request) throws Exception {
        invokeMultimediaPluginGeneric(request, "getTokenWithAmazon", true);
    }

    @JavascriptInterface
    public void getTokenWithSpotify(final String request) throws Exception {
        // Try to invoke the method without Activity support
        invokeMultimediaPluginGeneric(request, "getTokenWithSpotify", false);
    }

    @JavascriptInterface
    public void signOutWithAmazon(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeMultimediaPluginGeneric(request, "signOutWithAmazon", true);
    }

    @JavascriptInterface
    public void signOutWithSpotify(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeMultimediaPluginGeneric(request, "signOutWithSpotify", true);
    }

    @JavascriptInterface
    public void refreshTokenWithAmazon(final String request) throws Exception {
        try {
            String id = getCallbackIdentifier(request);
            JSONObject object = new JSONObject(request);

            // To find the method
            Method method = getClassMethod(mMultimediaPluginClass, "refreshTokenWithAmazon");

            if (method != null) {
                String refreshToken = null;

                try {
                    refreshToken = object.getString(BRIDGE_FIRST_PARAMETER_KEY);
                } catch (JSONException ignore) {
                    // The refresh token is optional
                }

                // Invoke
                method.invoke(mMultimediaPluginInstance, id, refreshToken, mActivity);
            } else {
                Log.e(TAG, "[refreshTokenWithAmazon] Argh! This method is not declared inside the MultimediaPlugin");
                onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
            }
        }catch (JSONException e) {
            Log.e(TAG, "[refreshTokenWithAmazon] Cannot parse the received parameters");
        }
    }

    @JavascriptInterface
    public void isSpotifyAppInstalled(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeMultimediaPluginGeneric(request, "isSpotifyAppInstalled", true);
    }

    @JavascriptInterface
    public void openSpotify(final String request) throws Exception {
        // Try to invoke the method with Activity support
        invokeMultimediaPluginGeneric(request, "openSpotify", true);
    }

    @JavascriptInterface
    public void getLocalMusic(final String request) throws Exception {
        invokeMultimediaPluginGeneric(request, "getLocalMusic", true);
    }

    @JavascriptInterface
    public void startBrowser(final String request) throws Exception {
        invokeMultimediaPluginGeneric(request, "startBrowser", true);
    }

    // Custom methods

    public int pauseSqlQueries() {
        Log.d(TAG, "[pauseSqlQueries] Sql queries are now paused");

        // Close the currently used database
        String command = "cordovaManager._oCordovaDbManager._database.close();";

        // Ask to javascript to execute this command first
        evaluateJsCommand(command);

        // Now set the state to paused
        isSqlExecutionPaused = true;

        return 0;
    }

    public int resumeSqlQueries() {
        // Resume all the query result operation
        Log.d(TAG, "[resumeSqlQueries] Sql queries are now resumed");
        initializeSqlSupport();

        return 0;
    }

    // Private methods

    private String getCallbackIdentifier(String parametersString) throws JSONException {
        try {
            return new JSONObject(parametersString).getString(BRIDGE_CALL_IDENTIFIER_ID);
        } catch (JSONException exception) {
            Log.e(TAG, "[getCallbackIdentifier] Cannot retrieve the callback identifier");

            // No identifier available
            return null;
        }
    }

    // Escapes a value so it can be placed inside a javascript template literal
    private static String escapeTemplateLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    private boolean searchFileInSandbox(String path, String name) {
        File file = new File(path);
        File[] list = file.listFiles();

        boolean isDbFound = false;

        if(list != null) {
            for (File value : list) {
                // Simply compare the names
                if (value.getName().equals(name)) {
                    Log.d(TAG, "[isLocalDatabaseEnabled] Database with name " + name + " exist");
                    isDbFound = true;
                }
            }
        }

        // If the list is null result will be false
        return isDbFound;
    }

    private void handleQuery(String parameters) throws JSONException {
        JSONObject arg_object = new JSONObject(parameters);
        JSONObject params = arg_object.getJSONObject(BRIDGE_FIRST_PARAMETER_KEY);

        launchQuery(arg_object.getString(BRIDGE_METHOD_KEY), new JSONArray().put(params), arg_object.getString(BRIDGE_CALL_IDENTIFIER_ID));
    }

    private void handleExecQuery(final String array) throws JSONException {
        JSONObject object = new JSONObject(array);

        JSONArray json = new JSONArray().put(object.get(BRIDGE_SECOND_PARAMETER_KEY));
        launchQuery(object.getString(BRIDGE_METHOD_KEY), json, object.getString(BRIDGE_CALL_IDENTIFIER_ID));
    }

    private void launchQuery(String method, final JSONArray array, String id) throws JSONException {
        boolean result = mSqlitePlugin.executeAndPossiblyThrow(method, array, id);

        if(!result) {
            Log.e(TAG, "[launchQuery] Query with id: " + id + " has failed");
        }
    }

    // This method make a reference between all the plugins
    // to understand if those are installed into the current running
    // project
    private void initializePluginsForReflection() {
        // Launcher plugin
        try {
            mLauncherPluginClass = getLauncherPluginClass();

            if (mLauncherPluginClass != null) {
                mLauncherPluginInstance = mLauncherPluginClass.newInstance();
            }
        } catch (Exception exception) {
            Log.e(TAG, "[initializePluginsForReflection] Launcher plugin not installed");
        }

        // Networking plugin
        try {
            mNetworkPluginClass = getNetworkPluginClass();

            if (mNetworkPluginClass != null) {
                mNetworkPluginInstance = mNetworkPluginClass.newInstance();
            }
        } catch (Exception exception) {
            Log.e(TAG, "[initializePluginsForReflection] NetworkPlugin not installed");
        }

        // Multimedia plugin
        try {
            mMultimediaPluginClass = getMultimediaPluginClass();

            if (mMultimediaPluginClass != null) {
                mMultimediaPluginInstance = mMultimediaPluginClass.newInstance();
            }
        } catch (Exception exception) {
            Log.e(TAG, "[initializePluginsForReflection] MultimediaPlugin not installed");
        }
    }

    public static void onReflectionCommandReceived(final String id, final String result, final boolean isRawValue, final boolean notify) {
        try {
            // Get the activity
            Activity activity = mStaticActivity.get();

            if(activity != null) {
                // Run the result sending on the UI thread
                activity.runOnUiThread(() -> {
                    ArrayList<BridgeHelper> webViews = getBridgeHelperInstances();

                    if(webViews != null) {
                        // Send the result to all the running webViews
                        for (BridgeHelper helper : webViews) {
                            WebView webView = helper.getWebView();

                            if(webView != null) {
                                webView.evaluateJavascript("if(_nativeWebView != undefined) { _nativeWebView.sendCallback(`" + escapeTemplateLiteral(id) + "`, " + result + ", " + notify + ", " + isRawValue + "); }", null);
                            } else {
                                Log.e("BridgeInterface", "[onReflectionCommandReceived] WebView is null, it will be ignored");
                            }
                        }
                    } else {
                        Log.e("BridgeInterface", "[onReflectionCommandReceived] Cannot notify the operation result for id: " + id + " webViews array is invalid");
                    }
                });
            } else {
                Log.e("BridgeInterface", "[onReflectionCommandReceived] Activity not running, cannot notify the reflection result");
            }
        } catch (NullPointerException exception) {
            // Check if any of the activities or the webview instance is null to avoid raising exceptions or something like that
            Log.e("BridgeInterface", "[onReflectionCommandReceived] Activity or WebView instances are currently null, cannot notify any event");
        }
    }

    // Stores the id of a pending permission request,
    // it will be passed to the plugins on the next resume
    public static void onPermissionResultReflectionCallback(String reflectionId) {
        mPermissionReflectionId = reflectionId;
    }

    // This method is necessary due to the fact that
    // permission result are sent to the application only after a
    // resume, so we have check every resume call if we are waiting for some result
    // to be notified
    private void managePermissionResultAndResume() {
        try {
            // Resume the network plugin live callbacks
            Method resumeMethod = getClassMethod(mNetworkPluginClass, "onResumeReceived");

            if (resumeMethod != null) {
                resumeMethod.invoke(mNetworkPluginInstance, mPermissionReflectionId, mActivity);
            } else {
                Log.e(TAG, "[managePermissionResultAndResume] Argh! This method is not declared inside the NetworkPlugin");
            }

            // Resume the multimedia plugin live callbacks
            Method resumeMulti = getClassMethod(mMultimediaPluginClass, "onResumeReceived");
            if (resumeMulti != null) {
                resumeMulti.invoke(mMultimediaPluginInstance, mPermissionReflectionId, mActivity);
            } else {
                Log.e(TAG, "[managePermissionResultAndResume] Argh! This method is not declared inside the MultimediaPlugin");
            }

        } catch (Exception e) {
            Log.e(TAG, "[managePermissionResultAndResume] Cannot send resume event through reflection, cause: " + e.getCause());
        }
        // Remove the last reference
        mPermissionReflectionId = "";
    }

    //*********************
    // Generic reflection methods
    //*********************

    private void invokeAppLauncherPluginGeneric(String param, String methodName) throws JSONException, IllegalAccessException, InvocationTargetException {
        String id = getCallbackIdentifier(param);
        // Try to call the method through reflection
        Method method = getClassMethod(mLauncherPluginClass, methodName);

        if(method != null) {
            JSONObject object = new JSONObject(param);
            JSONArray request = new JSONArray(object.getString(BRIDGE_SECOND_PARAMETER_KEY));

            method.invoke(mLauncherPluginInstance, id, request, mActivity);
        } else {
            Log.e(TAG, "[invokeAppLauncherPluginGeneric] Argh! This method is not declared inside the Launcher plugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    private void invokeNetworkPluginGeneric(String param, String methodName, boolean pushActivity) throws JSONException, IllegalAccessException, InvocationTargetException {
        String id = getCallbackIdentifier(param);
        // Try to call the method through reflection
        Method method = getClassMethod(mNetworkPluginClass, methodName);

        if(method != null) {
            if(pushActivity) {
                // The unique difference here is that the method need an activity instance
                if(mActivity != null) {
                    method.invoke(mNetworkPluginInstance, id, mActivity);
                } else {
                    Log.e(TAG, "[invokeNetworkPluginGeneric] Activity instance is lost but it must be provided in this reflection call");
                    onReflectionCommandReceived(id, BRIDGE_METHOD_MALFORMED_ERROR, false, false);
                }
            } else {
                method.invoke(mNetworkPluginInstance, id);
            }
        } else {
            Log.e(TAG, "[invokeNetworkPluginGeneric] Argh! This method is not declared inside the NetworkPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    private void invokeMultimediaPluginGeneric(String param, String methodName, boolean pushActivity) throws JSONException, IllegalAccessException, InvocationTargetException {
        String id = getCallbackIdentifier(param);
        // Call the method through reflection
        Method method = getClassMethod(mMultimediaPluginClass, methodName);

        if(method != null) {
            if(pushActivity) {
                // The unique difference here is that the method need an activity instance
                if(mActivity != null) {
                    method.invoke(mMultimediaPluginInstance, id, mActivity);
                } else {
                    Log.e(TAG, "[invokeMultimediaPluginGeneric] Activity instance is lost but it must be provided in this reflection call");
                    onReflectionCommandReceived(id, BRIDGE_METHOD_MALFORMED_ERROR, false, false);
                }
            } else {
                method.invoke(mMultimediaPluginInstance, id);
            }
        } else {
            Log.e(TAG, "[invokeMultimediaPluginGeneric] Argh! This method is not declared inside the MultimediaPlugin");
            onReflectionCommandReceived(id, BRIDGE_METHOD_NOT_FOUND_ERROR, false, false);
        }
    }

    //*********************
    // WebViews array management
    //*********************

    private void addWebViewStatically(String uuid, WebView webView) {
        try {
            if(uuid != null && webView != null) {
                mStaticWebViews.get().add(new BridgeHelper(uuid, webView));
            } else {
                Log.e(TAG, "[addWebViewStatically] Cannot add the given WebView instance to the array since or the uuid are null");
            }
        } catch (Exception exception) {
            Log.e(TAG, "[addWebViewStatically] Cannot add the given WebView instance to the array due to exception, cause: " + exception.getCause());
        }
    }

    public void removeWebViewStatically(String uuid) {
        try {
            // Get the current static variable and
            // try to remove the given webView instance
            ArrayList<BridgeHelper> array = mStaticWebViews.get();

            // Check if the array is valid
            if(array != null) {
                BridgeHelper instance = null;

                // Find it
                for (BridgeHelper helper : array) {
                    if (helper.getUuid().equals(uuid)) {
                        instance = helper;
                    }
                }

                // If now instance is not null
                // proceed and remove it from the array
                if (instance != null) {
                    mStaticWebViews.get().remove(instance);
                } else {
                    Log.e(TAG, "[removeWebViewStatically] WebView with uuid: " + uuid + " cannot be found in the array");
                }
            } else {
                Log.e(TAG, "[removeWebViewStatically] BridgeHelper array is actually invalid right now");
            }
        } catch (Exception exception) {
            Log.e(TAG, "[removeWebViewStatically] Cannot remove a WebView instance with uuid: " + uuid + " due to exception, cause: " + exception.getCause());
        }
    }

    //*********************
    // Util methods for reflections and companions
    //*********************

    private Class<?> getLauncherPluginClass() {
        // Method to load the class of a plugin inside this project
        return mUtils.getClassByName(LAUNCHER_PLUGIN_PACKAGE_NAME);
    }

    private Class<?> getNetworkPluginClass() {
        // Method to load the class of a plugin inside this project
        return mUtils.getClassByName(NETWORK_PLUGIN_PACKAGE_NAME + "$ReflectionHelper");
    }

    private Class<?> getMultimediaPluginClass() {
        // Method to load the class of a plugin inside this project
        return mUtils.getClassByName(MULTIMEDIA_PLUGIN_PACKAGE_NAME + "$ReflectionHelper");
    }

    private Method getClassMethod(Class<?> pluginClass, String methodName) {
        Method method = null;

        if(pluginClass != null) {
            // So find the requested method
            method = mUtils.getMethodByNameInClass(pluginClass, methodName);
        } else {
            Log.e(TAG, "[getClassMethod] Class not found in project");
        }

        return method;
    }

    private Method getSpecificMethod(Class<?> pluginClass, String methodName, int parametersCount) {
        Method result = null;

        if(pluginClass != null) {
            Method[] methods = pluginClass.getDeclaredMethods();

            // Find the specific method
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (method.getParameterCount() == parametersCount) {
                            result = method;
                            break;
                        }
                    } else {
                        if (method.getParameterTypes().length == parametersCount) {
                            result = method;
                            break;
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "[getClassMethod] NetworkPlugin.kt class not found in project");
        }

        return result;
    }

    //*********************
    // Getters
    //*********************

    public Object getNetworkPluginInstance() {
        return mNetworkPluginInstance;
    }

    public Object getMultimediaPluginInstance() {
        return mMultimediaPluginInstance;
    }

    public Object getLauncherPluginInstance() {
        return mLauncherPluginInstance;
    }

    public String getUuid() {
        return mUuid;
    }

    private static ArrayList<BridgeHelper> getBridgeHelperInstances() {
        try {
            // create a hard reference to the variable and return it
            return mStaticWebViews.get();
        } catch (Exception exception) {
            Log.e("BridgeInterface", "[getBridgeHelperInstances] Cannot retrieve any WebView instance, cause: " + exception.getCause());
            return null;
        }
    }

    private Context getContext() {
        return mContext == null ? mActivity.getBaseContext() : mContext;
    }

    // Built in methods to built every necessary value
    public static BridgeInterface getBasicInstance(Context context) {
        return new BridgeInterface(context);
    }

    public String getJavascriptInstance() {
        return "_javaBridge";
    }

    private static class BridgeHelper {
        private final String mUuid;
        private final WebView mWebView;

        public BridgeHelper(String uuid, WebView webView) {
            mUuid = uuid;
            mWebView = webView;
        }

        public String getUuid() {
            return mUuid;
        }
        public WebView getWebView() {
            return mWebView;
        }
    }
}
