/*
 * Reacts to NsdManager discovery events by reading and writing flags, collections and callbacks
 * held on the shared DiscoveryHelper. A successful start clears the found list and arms an
 * 8-second watchdog that stops discovery if nothing was found or WiFi went off. A stop cancels
 * that watchdog and reports to the plugin. A failed start either reports cached services or an
 * error, or retries discovery once. Each newly found service is deduplicated by name. It is then
 * resolved with its own listener, through the shared resolve listener gated by a ready flag, or
 * parked in a queue until that listener is free.
 */
package com.belsaria.network.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ConcurrentModificationException
import java.util.concurrent.TimeUnit

internal class RegisteredDiscoveryListener(private val discoveryHelper: DiscoveryHelper) : NsdManager.DiscoveryListener {
    // Holds the timer armed when the discovery starts; a stop cancels it
    private val mTimeLockHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /**
     * Also called directly by the watchdog with error code 1, so the same fallback runs when a
     * start succeeded but found nothing.
     */
    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
        Log.d(
            "DiscoveryHelper",
            "[registerListener][onStartDiscoveryFailed] Failed to start the discovery, error code: $errorCode"
        )
        discoveryHelper.releaseMulticastLock()

        // In cached mode, the services from earlier results are returned if there are any;
        // otherwise a failure result is sent.
        if (discoveryHelper.isBonjourReturningCachedValuesOnFail) {
            if (discoveryHelper.mBonjourServicesFound.size > 0)
                discoveryHelper.getDiscoveredBonjourServices(discoveryHelper.mBonjourCallback, discoveryHelper.mBonjourReflectionIdentifier)
            else
                discoveryHelper.sendPluginResult(false,
                        true, discoveryHelper.mBonjourCallback, discoveryHelper.mBonjourReflectionIdentifier)
        } else {
            // The legacy flag allows one retry per failure cycle; onDiscoveryStarted resets it, so
            // a retry that fails again does not loop.
            if (!discoveryHelper.isBonjourDiscoveryLegacyRequested) {
                discoveryHelper.isBonjourDiscoveryLegacyRequested = true
                discoveryHelper.stopBonjourDiscovery()
                discoveryHelper.startBonjourDiscovery(discoveryHelper.mSelectedServiceType, null,
                        false,
                        false,
                        null,
                        discoveryHelper.mBonjourCallback,
                        discoveryHelper.mBonjourReflectionIdentifier)
            }
        }
    }

    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        Log.d(
            "DiscoveryHelper",
            "[registerListener][onStopDiscoveryFailed] Failed to stop the discovery, error code: $errorCode"
        )
        // IllegalArgumentException from stopServiceDiscovery (for example, this listener no longer
        // registered) is caught below and still produces a failure result.
        try {
            discoveryHelper.releaseMulticastLock()
            if (discoveryHelper.mDiscoveryListener != null) {
                discoveryHelper.mNsdManager?.stopServiceDiscovery(this)
            }
            discoveryHelper.isBonjourDiscoveryStarted = false
            discoveryHelper.sendPluginResult(
                    false,
                true, discoveryHelper.mBonjourCallback, discoveryHelper.mBonjourReflectionIdentifier
            )
        } catch (e: IllegalArgumentException) {
            Log.e(
                "DiscoveryHelper", "[onStopDiscoveryFailed] Discovery cannot be stopped, cause: " +
                        "${e.cause}"
            )
            discoveryHelper.sendPluginResult(
                    false,
                    true, discoveryHelper.mBonjourCallback, discoveryHelper.mBonjourReflectionIdentifier
            )
            // Marks the shared resolve listener free again so later services are not left waiting
            // after the stop error.
            discoveryHelper.setPluginReadyToResolve(true)
        }
    }

    override fun onDiscoveryStarted(serviceType: String?) {
        Log.d(
            "DiscoveryHelper",
            "[registerListener][onDiscoveryStarted] Discovery started, service type: $serviceType"
        )
        // The found list is per run, so the name-based duplicate check in onServiceFound applies
        // only within one discovery.
        discoveryHelper.mBonjourServicesFound.clear()
        discoveryHelper.isBonjourDiscoveryStarted = true
        discoveryHelper.isBonjourDiscoveryLegacyRequested = false

        //Treat the discovery as failed if nothing has been found after the delay
        val onDiscoveryStartedTimeLock = 8000L
        // Posted on the looper of the thread that made this listener, falling back to the main
        // looper when that thread has none.
        mTimeLockHandler.postDelayed({
            // The watchdog runs 8000 ms later; with nothing found it stops discovery and enters
            // the start-failure path, giving cached results or a single retry.
            if (discoveryHelper.isWiFiEnabled()) {
                if (discoveryHelper.mBonjourServicesFound.size == 0) {
                    Log.e(
                        "DiscoveryHelper",
                        "[registerListener][onDiscoveryStarted] Discovery started, but no services has been found in: ${TimeUnit.MILLISECONDS.toSeconds(onDiscoveryStartedTimeLock)} seconds, discovery has failed"
                    )
                    discoveryHelper.stopBonjourDiscovery()
                    onStartDiscoveryFailed(null, 1)
                }
            } else {
                Log.e(
                    "DiscoveryHelper",
                    "[registerListener][onDiscoveryStarted] WiFi no longer enabled, bonjour scan will fail so has to be stopped"
                )
                discoveryHelper.stopBonjourDiscovery()
            }
        }, onDiscoveryStartedTimeLock)
    }

    override fun onDiscoveryStopped(serviceType: String?) {
        Log.d("DiscoveryHelper", "[registerListener][onDiscoveryStopped] Discovery stopped")
        // Cancels every pending message on this handler, including the watchdog, so a stopped
        // discovery does not later report a failure.
        mTimeLockHandler.removeCallbacksAndMessages(null)
        discoveryHelper.isBonjourDiscoveryStarted = false
        discoveryHelper.sendPluginResult(
                true,
                true, discoveryHelper.mBonjourCallback, discoveryHelper.mBonjourReflectionIdentifier
        )
    }

    override fun onServiceFound(service: NsdServiceInfo?) {
        if (service == null) return
        val serviceCollection = discoveryHelper.mBonjourServicesFound
        val ctx = discoveryHelper

        try {
            //a service is treated as a duplicate when one with the same name has already been found
            var foundServiceSameName = false
            // Iterates the shared list; if it is changed during iteration, the
            // ConcurrentModificationException is caught at the bottom and the service is dropped.
            for (foundService in serviceCollection) {
                if (service?.serviceName == foundService?.serviceName) {
                    foundServiceSameName = true
                    break
                }
            }

            // A service counts as new only if it is neither equal to an entry already found nor
            // shares its service name.
            if (!serviceCollection.contains(service) && !foundServiceSameName) {
                serviceCollection.add(service)
                Log.d("DiscoveryHelper",
                    "[registerListener][onServiceFound] Host: ${service?.host} type: ${service?.serviceType} port: ${service?.port} service name: ${service?.serviceName}")

                try {
                    // In this mode each service gets its own ServiceResolveListener, so nothing is
                    // queued or gated by the ready flag.
                    if (ctx.isMultipleListenerForServiceResolveEnabled) {
                        ctx.mNsdManager?.resolveService(service, ServiceResolveListener(discoveryHelper, service))
                        return
                    }

                    if (ctx.isReadyToResolve) {
                        ctx.setPluginReadyToResolve(true)

                        if (!ctx.isMultipleListenerForServiceResolveEnabled) {
                        // Marks the shared listener busy before handing it to resolveService.
                        ctx.setPluginReadyToResolve(false)

                        // The delay applies once: the value is cleared right after posting, so
                        // later services resolve without waiting.
                        if (ctx.mBonjourDiscoveryRunWithLittleDelay != null) {
                            ctx.mBonjourDiscoveryRunWithLittleDelay?.let {
                                Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({
                                    // The outer try/catch does not cover code that runs later on
                                    // the handler, so the delayed call needs its own catch.
                                    try {
                                        ctx.mNsdManager?.resolveService(service, ctx.mResolveListener)
                                    } catch (e: IllegalArgumentException) {
                                        // The shared listener is still busy: the service waits in
                                        // the queue, which its next result drains
                                        ctx.setPluginReadyToResolve(true)
                                        ctx.mBonjourServicesQueue.add(service)
                                        ctx.resolveNextService(ctx.mResolveListener)
                                    }
                                }, it.toLong())
                            }
                            ctx.mBonjourDiscoveryRunWithLittleDelay = null
                        } else {
                            ctx.mNsdManager?.resolveService(service, ctx.mResolveListener)
                        }

                        return
                    }

                    Log.e("DiscoveryHelper",
                        "[registerListener][onServiceFound] The global listener will resolve this service")
                        return
                    } else {
                        // Shared listener busy: remove-then-add keeps a single entry per service
                        // and moves it to the tail of the queue.
                        if (ctx.mBonjourServicesQueue.contains(service)) {
                            ctx.mBonjourServicesQueue.remove(service)
                        }
                        ctx.mBonjourServicesQueue.add(service)
                    }
                } catch (e: IllegalArgumentException) {
                    // resolveService throws IllegalArgumentException when the listener passed in
                    // is already in use; one immediate retry with the shared listener follows.
                    Log.e("DiscoveryHelper", "[registerListener][onServiceFound] Listener already in use, this may be due to two consecutive bonjour discoveries")

                    try {
                        ctx.setPluginReadyToResolve(false)

                        ctx.mNsdManager?.resolveService(service, ctx.mResolveListener)
                        return

                    } catch (e: IllegalArgumentException) {
                        Log.e("DiscoveryHelper", "[registerListener][onServiceFound] No way to resolve this service here")
                        ctx.setPluginReadyToResolve(true)

                        // If the retry also fails, the service is queued once and draining starts
                        // at once instead of waiting for a later result.
                        if (ctx.mBonjourServicesQueue.contains(service)) {
                            ctx.mBonjourServicesQueue.remove(service)
                        }
                        ctx.mBonjourServicesQueue.add(service)

                        ctx.resolveNextService(ctx.mResolveListener)
                        return
                    }
                }
            } else {
                Log.e(
                    "DiscoveryHelper",
                    "[registerListener][onServiceFound] Service with name: ${service?.serviceName} already been added in this discovery"
                )
            }
        } catch (e: ConcurrentModificationException) {
            Log.e(
                "DiscoveryHelper",
                "[registerListener][onServiceFound] One of the manipulated array has changed while accessing it"
                )
        }
    }

    /**
     * Lost services are ignored; they stay in the found list until the next discovery start clears
     * it.
     */
    override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
    }
}
