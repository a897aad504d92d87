/*
 * Stand-in for WifiUtils (not served): why a connection failed.
 */
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    TIMEOUT_OCCURRED,
    USER_CANCELLED,
    COULD_NOT_CONNECT
}
