/*
 * Receives the outcome of one NSD resolve. On failure it reports null and false to the optional
 * callback. On success it stops the given discovery, derives an https flag from the TXT
 * attributes, and reports the host address as a string.
 */
package com.belsaria.network.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

internal class ResolveResultListener(
    private val callback: ((ip: String?, isLegacy: Boolean) -> Unit)?,
    private val discoveryHelper: DiscoveryHelper,
    private val manager: NsdManager,
    private val listener: NsdManager.DiscoveryListener
) : NsdManager.ResolveListener {
    override fun onResolveFailed(serviceResolved: NsdServiceInfo?, errorCode: Int) {
        Log.e("DiscoveryHelper", "[onServiceFound][onResolveFailed] Resolve failed")
        this.callback?.invoke(null, false)
    }

    /**
     * Stops the discovery and passes the resolved host and its https support to the callback.
     */
    override fun onServiceResolved(serviceResolved: NsdServiceInfo?) {
        Log.d("DiscoveryHelper", "[onServiceFound][onServiceResolved] Service resolve succeeded")

        try {
            // Errors from stopping, such as discovery already being stopped, are printed and
            // ignored so the callback still runs.
            manager.stopServiceDiscovery(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //get if there is support for https nodes

        var isHttpsNode: Boolean = false
        // The flag is true only when the security attribute's bytes read exactly "https 3.0"; any
        // other value or a missing key leaves it false.
        serviceResolved?.attributes?.forEach {
            if (it.key == "security")
                isHttpsNode = String(it.value) == "https 3.0"
        }

        this.callback?.invoke(serviceResolved?.host.toString().replace("/", ""), isHttpsNode)
    }
}
