/*
 * Packages all inputs of one connection attempt as a no-argument function, so the attempt can be
 * built first and run only after a check passes.
 */
package com.belsaria.network.nsd

import android.util.Log

/**
 * Logs and hands the network connection over to handleBonjourDiscoveryLegacy.
 */
internal class ConnectAction(
    private val helper: DiscoveryHelper,
    private val ip: String,
    private val ssid: String,
    private val password: String,
    private val supportsHttps: Boolean,
    private val isWiFiOpen: Boolean,
    private val onDone: (Boolean) -> Unit
) : () -> Unit {

    override fun invoke() {
        Log.d(
            "DiscoveryHelper",
            "[suggestNetworkConnection][startBonjourDiscovery][handleBonjourDiscoveryLegacy] Handling now the network connection by calling the Related API."
        )
        // Completion is wrapped in BooleanResultLogger, so onDone receives the helper's result
        // unchanged once it has been logged.
        helper.handleBonjourDiscoveryLegacy(
            ip,
            ssid,
            password,
            supportsHttps,
            isWiFiOpen,
            completion = BooleanResultLogger(onDone)
        )
    }
}
