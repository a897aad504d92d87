/*
 * Stand-in for WifiUtils (not served): the answer to a connection request.
 */
package com.thanosfisherman.wifiutils.wifiConnect;

public interface ConnectionSuccessListener {
    void success();

    void failed(ConnectionErrorCode errorCode);
}
