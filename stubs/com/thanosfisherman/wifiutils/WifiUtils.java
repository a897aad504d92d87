/*
 * Stand-in for WifiUtils (com.thanosfisherman.wifiutils, not served): joins a Wi-Fi network through
 * ConnectivityManager (a network request for the SSID, from API 29) or WifiManager (below), and leaves it.
 */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

public final class WifiUtils {

    private static ConnectivityManager.NetworkCallback sConnection = null;

    private final Context mContext;
    private String mSsid = null;
    private String mPassword = null;
    private long mTimeoutMillis = 30000;
    private ConnectionSuccessListener mListener = null;

    private WifiUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils connectWith(String ssid) {
        mSsid = ssid;
        return this;
    }

    public WifiUtils connectWith(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        mListener = listener;
        return this;
    }

    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestNetwork();
        } else {
            addNetwork();
        }
    }

    public void disconnect(DisconnectionSuccessListener listener) {
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        if (sConnection != null) {
            connectivity.unregisterNetworkCallback(sConnection);
            sConnection = null;
            listener.success();
        } else if (mContext.getSystemService(WifiManager.class).disconnect()) {
            listener.success();
        } else {
            listener.failed(DisconnectionErrorCode.COULD_NOT_DISCONNECT);
        }
    }

    private void requestNetwork() {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(mSsid);
        if (mPassword != null) {
            specifier.setWpa2Passphrase(mPassword);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier.build())
                .build();
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        final boolean[] answered = {false};
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (!answered[0]) {
                    answered[0] = true;
                    mListener.success();
                }
            }

            @Override
            public void onUnavailable() {
                if (!answered[0]) {
                    answered[0] = true;
                    mListener.failed(ConnectionErrorCode.COULD_NOT_CONNECT);
                }
            }
        };
        sConnection = callback;
        connectivity.requestNetwork(request, callback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!answered[0]) {
                answered[0] = true;
                mListener.failed(ConnectionErrorCode.TIMEOUT_OCCURRED);
            }
        }, mTimeoutMillis);
    }

    @SuppressWarnings("deprecation")
    private void addNetwork() {
        WifiManager wifi = mContext.getSystemService(WifiManager.class);
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + mSsid + "\"";
        if (mPassword != null) {
            configuration.preSharedKey = "\"" + mPassword + "\"";
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int id = wifi.addNetwork(configuration);
        if (id != -1 && wifi.enableNetwork(id, true)) {
            mListener.success();
        } else {
            mListener.failed(ConnectionErrorCode.COULD_NOT_CONNECT);
        }
    }
}
