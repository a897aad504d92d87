package com.belsaria.network.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Resolves one service with a listener of its own, so no queue has to be drained afterwards.
 */
internal class ServiceResolveListener(
    private val discoveryHelper: DiscoveryHelper,
    private val service: NsdServiceInfo?
) : NsdManager.ResolveListener {

    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        Log.e("DiscoveryHelper", "[ServiceResolveListener] Resolve of ${service?.serviceName} failed, error code: $errorCode")
        discoveryHelper.setPluginReadyToResolve(true)
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
        discoveryHelper.handleService(serviceInfo, null)
    }
}
