package com.belsaria.network.nsd

import android.util.Log

/**
 * Logs the outcome of the legacy connection and forwards it to [onDone].
 */
internal class BooleanResultLogger(
    private val onDone: (Boolean) -> Unit
) : (Boolean) -> Unit {

    /**
     * Passes the result through unchanged after logging it, so wrapping a callback in this adds no
     * other behaviour.
     */
    override fun invoke(success: Boolean) {
        Log.d(
            "DiscoveryHelper",
            "[suggestNetworkConnection][startBonjourDiscovery][handleBonjourDiscoveryLegacy] Operation succeeded? $success"
        )
        onDone(success)
    }
}
