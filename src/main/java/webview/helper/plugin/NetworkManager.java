/*
 * Watches the default network through a ConnectivityManager callback and reports changes to the
 * page. startNetworkMonitoring registers that callback once. Each availability, capability or loss
 * event calls onNetworkChanged, which reads the state through getCurrentNetworkState. It sends the
 * state through the plugin only when the type or SSID differ from the values given to
 * setNetworkType and setCurrentSsid, which this class never updates itself. stopNetworkMonitoring
 * unregisters and clears the callback, so a later start registers a new one.
 */
package webview.helper.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import webview.helper.plugin.utils.CordovaCallback;

/**
 * Follows the device's connection and sends {"ConnectionType", "SSID"} to the kept callback through
 * the plugin each time the connection type or the Wi-Fi network changes. It can be started again after
 * a stop.
 */
public class NetworkManager {

    /**
     * NETWORK_CHANGED tags the events sent by onNetworkChanged.
     */
    public enum NetworkEvents {
        GET_CURRENT_NETWORK,
        NETWORK_CHANGED
    }

    private static final String TAG = "NetworkManager";
    private static final String WIFI = "WiFi";
    private static final String CELLULAR = "Cellular";
    private static final String DISCONNECTED = "Disconnected";
    private static final String UNKNOWN = "Unknown";

    private final WebViewHelperPlugin mPlugin;
    private final CallbackContext mCallback;
    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;
    /**
     * Optional; used only to report a failed registration to mCallback.
     */
    private CordovaCallback mCordovaCallback = null;
    /**
     * Non-null exactly while a callback is registered; start and stop both decide by it.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    /**
     * While these stay null, every state differs from them, so every change is sent.
     */
    private String mNetworkType = null;
    private String mCurrentSsid = null;

    public NetworkManager(WebViewHelperPlugin plugin, CallbackContext callback, Context context) {
        this.mPlugin = plugin;
        this.mCallback = callback;
        this.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setCordovaCallback(CordovaCallback cordovaCallback) {
        this.mCordovaCallback = cordovaCallback;
    }

    public void setNetworkType(String networkType) {
        this.mNetworkType = networkType;
    }

    public void setCurrentSsid(String ssid) {
        this.mCurrentSsid = ssid;
    }

    public boolean startNetworkMonitoring() {
        // An active watch counts as success, so repeated starts still leave one registered
        // callback.
        if (mNetworkCallback != null) {
            return true;
        }
        // All three events take the same path, so a run of events for an unchanged state is sent
        // each time unless the stored type and SSID match it.
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onNetworkChanged();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                onNetworkChanged();
            }

            @Override
            public void onLost(Network network) {
                onNetworkChanged();
            }
        };
        try {
            mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "[startNetworkMonitoring] Unable to monitor the network: " + e.getMessage());
            // Reset so that a later start tries again; the page gets code -1 with its callback
            // kept open.
            mNetworkCallback = null;
            if (mCordovaCallback != null) {
                mCordovaCallback.notifyCordova(mCordovaCallback.getErrorCode(), mCallback);
            }
            return false;
        }
    }

    public boolean stopNetworkMonitoring() {
        // Stopping without a watch returns false and makes no system call.
        if (mNetworkCallback == null) {
            return false;
        }
        try {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "[stopNetworkMonitoring] Unable to stop monitoring: " + e.getMessage());
            return false;
        } finally {
            // Cleared even when unregistering throws, so the next start registers afresh instead
            // of reporting success on the old callback.
            mNetworkCallback = null;
        }
    }

    /**
     * @return {"ConnectionType", "SSID"} of the present connection, or null when it cannot be read
     */
    public JSONObject getCurrentNetworkState() {
        // These defaults stand when there is no active network or its capabilities cannot be read:
        // Disconnected with an empty SSID.
        String type = DISCONNECTED;
        String ssid = "";
        Network network = mConnectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? mConnectivityManager.getNetworkCapabilities(network) : null;
        if (capabilities != null) {
            // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
            // WiFi.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = WIFI;
                WifiInfo info = mWifiManager != null ? mWifiManager.getConnectionInfo() : null;
                if (info != null && info.getSSID() != null) {
                    // getSSID returns a known name wrapped in double quotes; removing them turns
                    // "Home" into Home.
                    ssid = info.getSSID().replace("\"", "");
                }
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = CELLULAR;
            } else {
                // Any other transport, such as Ethernet, is reported as Unknown.
                type = UNKNOWN;
            }
        }
        try {
            return new JSONObject().put("ConnectionType", type).put("SSID", ssid);
        } catch (JSONException e) {
            return null;
        }
    }

    private void onNetworkChanged() {
        JSONObject state = getCurrentNetworkState();
        // Sends when either field differs: with stored WiFi and Home, a new state of WiFi and
        // Office is sent, while WiFi and Home again is not.
        if (state != null && !(state.optString("ConnectionType").equals(mNetworkType)
                && state.optString("SSID").equals(mCurrentSsid))) {
            mPlugin.sendNetworkEvent(mCallback, state, NetworkEvents.NETWORK_CHANGED, true);
        }
    }
}
