/*
 * Receives the platform's service discovery events for one scan. Each found service is passed to
 * the platform resolver with a ResolveResultListener carrying the same callback, helper, manager
 * and this listener, while a failure to start or stop the scan goes straight to the callback.
 * Start, stop and lost events are only logged.
 */
package com.belsaria.network.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

internal class BonjourDiscoveryListener(
    private val callback: ((String?, Boolean) -> Unit)?,
    private val nsdManager: NsdManager,
    private val helper: DiscoveryHelper,
    private val manager: NsdManager
) : NsdManager.DiscoveryListener {

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.e("DiscoveryHelper", "[onStartDiscoveryFailed] Start discovery failed")
        // Both failure callbacks report a null address with the flag set to true, so the receiver
        // cannot tell a start failure from a stop failure.
        callback?.invoke(null, true)
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.e("DiscoveryHelper", "[onStopDiscoveryFailed] Stop discovery failed")
        callback?.invoke(null, true)
    }

    override fun onDiscoveryStarted(serviceType: String) {
        Log.d("DiscoveryHelper", "[onDiscoveryStarted] Discovery started")
    }

    override fun onDiscoveryStopped(serviceType: String) {
        Log.d("DiscoveryHelper", "[onDiscoveryStopped] Discovery stopped")
    }

    override fun onServiceFound(service: NsdServiceInfo) {
        Log.d("DiscoveryHelper", "[onServiceFound] Service found")
        nsdManager.resolveService(
            service,
            ResolveResultListener(callback, helper, manager, this)
        )
    }

    override fun onServiceLost(service: NsdServiceInfo) {
        Log.e("DiscoveryHelper", "[onServiceLost] Service lost")
    }
}
