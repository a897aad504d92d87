/*
 * Ends a connection attempt, on success or failure, by undoing network state before reporting the
 * result.
 */
package com.belsaria.network.nsd

import android.net.ConnectivityManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class OnDoneCallback(
    private val helper: DiscoveryHelper,
    private val isOperationFailed: AtomicBoolean,
    private val connectivityCallback: AtomicReference<ConnectivityManager.NetworkCallback>,
    private val callback: ((Boolean) -> Unit)?,
    private val manager: ConnectivityManager?
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        // Clears the process binding so later traffic uses the default network again.
        helper.mConnectivityManager?.bindProcessToNetwork(null)
        // Stored inverted, so the shared flag reads true after a failed attempt.
        isOperationFailed.set(!success)
        val networkCallback = connectivityCallback.get()
        if (networkCallback != null && manager != null) {
            manager.unregisterNetworkCallback(networkCallback)
        }
        callback?.invoke(success)
    }
}
