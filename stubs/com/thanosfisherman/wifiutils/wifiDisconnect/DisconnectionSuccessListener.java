/*
 * Stand-in for WifiUtils (not served): the answer to a disconnection request.
 */
package com.thanosfisherman.wifiutils.wifiDisconnect;

public interface DisconnectionSuccessListener {
    void success();

    void failed(DisconnectionErrorCode errorCode);
}
