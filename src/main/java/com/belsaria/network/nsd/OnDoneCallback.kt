package com.belsaria.network.nsd

import android.net.ConnectivityManager
import kotlin.jvm.internal.Ref

internal class OnDoneCallback(
    private val helper: DiscoveryHelper,
    private val isOperationFailed: Ref.BooleanRef,
    private val connectivityCallback: Ref.ObjectRef<ConnectivityManager.NetworkCallback>,
    private val callback: ((Boolean) -> Unit)?,
    private val manager: ConnectivityManager?
) : (Boolean) -> Unit {

    /**
     * Clears the process network binding first, then records failure as the inverse of success,
     * unregisters the network callback if both it and the manager exist, and finally notifies the
     * caller.
     */
    override fun invoke(success: Boolean) {
        helper.mConnectivityManager?.bindProcessToNetwork(null)
        isOperationFailed.element = !success
        val cb = connectivityCallback.element
        if (cb != null && manager != null) {
            manager.unregisterNetworkCallback(cb)
        }
        callback?.invoke(success)
    }
}
