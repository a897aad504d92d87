/*
 * Wraps Cordova's PluginResult sending in one shared instance. The int form maps -1 to ERROR and
 * every other code to OK and, like the JSON form, keeps the callback open; the String form lets
 * the caller choose. All three go through send, which only logs when no callback is given.
 */
package webview.helper.plugin.utils;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends results to Cordova: 0 for success, -1 for error. Int and JSON results keep the callback,
 * because the open callback also carries the page events. A null callback is only logged.
 */
public class CordovaCallback {

    private static final String TAG = "CordovaCallback";
    private static final int SUCCESS_CODE = 0;
    private static final int ERROR_CODE = -1;
    private static CordovaCallback mInstance = null;

    public static CordovaCallback getInstance() {
        if (mInstance == null) {
            mInstance = new CordovaCallback();
        }
        return mInstance;
    }

    public int getSuccessCode() {
        return SUCCESS_CODE;
    }

    public int getErrorCode() {
        return ERROR_CODE;
    }

    public void notifyCordova(int code, CallbackContext callback) {
        // Only -1 is an error, so 0 or any other number is sent as OK, with the code as the
        // payload.
        PluginResult.Status status = code == ERROR_CODE ? PluginResult.Status.ERROR : PluginResult.Status.OK;
        send(new PluginResult(status, code), true, callback);
    }

    public void notifyCordova(JSONObject json, CallbackContext callback) {
        send(new PluginResult(PluginResult.Status.OK, json), true, callback);
    }

    public void notifyCordova(String message, boolean keepCallback, CallbackContext callback) {
        send(new PluginResult(PluginResult.Status.OK, message), keepCallback, callback);
    }

    private void send(PluginResult result, boolean keepCallback, CallbackContext callback) {
        if (callback != null) {
            // Set before sending; with false, Cordova releases the callback after this result.
            result.setKeepCallback(keepCallback);
            callback.sendPluginResult(result);
        } else {
            Log.e(TAG, "[notifyCordova] No callback, result not sent");
        }
    }
}
