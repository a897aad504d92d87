/*
 * Serves as a per-device action during a UPnP scan.
 */
package com.belsaria.network.nsd

import android.util.Log
import com.belsaria.network.upnp.UPnPDevice

/**
 * Downloads the specs of each discovered UPnP device.
 */
internal object UpnpDeviceSpecLoader : (UPnPDevice?) -> Boolean {

    /**
     * A download error is logged and swallowed; true is returned in every case, including a null
     * device.
     */
    override fun invoke(device: UPnPDevice?): Boolean {
        if (device != null) {
            try {
                device.downloadSpecs()
            } catch (e: Exception) {
                Log.e("DiscoveryHelper", "[registerUpnpListener] Error received during UPNP scan: $e")
            }
        }
        return true
    }
}
