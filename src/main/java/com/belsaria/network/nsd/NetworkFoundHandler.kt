/*
 * Reacts to a resolved device address. While the shared isPerforming flag is false, it sets the
 * flag, stops discovery and builds an OnDoneCallback with a ConnectAction around it. The attempt
 * runs only when the current SSID contains deviceName; otherwise the same cleanup runs with false.
 */
package com.belsaria.network.nsd

import android.net.ConnectivityManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Handles a device found during the Bonjour scan and connects only when the
 * current SSID matches the target access point.
 */
internal class NetworkFoundHandler(
    private val isPerforming: AtomicBoolean,
    private val helper: DiscoveryHelper,
    private val deviceName: String,
    private val isOperationFailed: AtomicBoolean,
    private val connectivityCallback: AtomicReference<ConnectivityManager.NetworkCallback>,
    private val callback: ((Boolean) -> Unit)?,
    private val manager: ConnectivityManager?,
    private val ssid: String,
    private val password: String,
    private val isWiFiOpen: Boolean
) : (String?, Boolean) -> Unit {

    override fun invoke(address: String?, supportsHttps: Boolean) {
        // Once set to true below, later resolve results are ignored while the flag stays true.
        if (!isPerforming.get()) {
            val ip = helper.getCorrectIpAddress(address)
            Log.d("DiscoveryHelper", "[suggestNetworkConnection][startBonjourDiscovery] Device found during the scan with ip address: $ip")
            isPerforming.set(true)
            // Stopping the scan first keeps it from producing more results during the attempt.
            helper.stopBonjourDiscovery()

            val onDone = OnDoneCallback(helper, isOperationFailed, connectivityCallback, callback, manager)
            val connect = ConnectAction(helper, ip, ssid, password, supportsHttps, isWiFiOpen, onDone)

            val currentSsid = helper.getSsid()
            Log.d("DiscoveryHelper", "[suggestNetworkConnection][startBonjourDiscovery] Current SSID: $currentSsid")

            // Substring match: deviceName "Lamp-01" accepts SSID "Lamp-01 Setup"; a null SSID
            // always fails.
            if (currentSsid != null && currentSsid.contains(deviceName)) {
                connect()
            } else {
                Log.e("DiscoveryHelper", "[suggestNetworkConnection][startBonjourDiscovery] Mismatch! We are connected to: $currentSsid, but the target access point is: $deviceName")
                // The mismatch path still runs the cleanup, so the caller hears false.
                onDone(false)
            }
        }
    }
}
