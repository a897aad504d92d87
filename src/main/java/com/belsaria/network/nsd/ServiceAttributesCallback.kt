/*
 * Callable invoked with a service's attribute JSON; it builds a record of IP, port, service name
 * and attributes. Outside advanced mode it passes the record straight to the callback. In advanced
 * mode it first routes the record through retrieveDeepDeviceData, which may add device details,
 * and then calls back with the same ip.
 */
package com.belsaria.network.nsd

import android.net.nsd.NsdServiceInfo
import org.json.JSONObject

internal class ServiceAttributesCallback(
    private val json: JSONObject,
    private val discoveryHelper: DiscoveryHelper,
    private val callback: (JSONObject, String) -> Unit,
    private val ip: String,
    private val serviceInfo: NsdServiceInfo?
) : (JSONObject) -> Unit {
    override fun invoke(attributesData: JSONObject) {
        // getBoolean throws JSONException if the key is missing or not a boolean, so the record is
        // never built in that case.
        val supportsHttps = json.getBoolean(ServiceDetails.SUPPORTS_HTTPS.detail)

        // Service data together with its attributes:
        val cacheableObject = JSONObject()
        cacheableObject.put(ServiceDetails.IP.detail, ip)
        // With a null serviceInfo these values are null, and org.json's put with a null value
        // stores no key.
        cacheableObject.put(ServiceDetails.PORT.detail, serviceInfo?.port)
        cacheableObject.put(ServiceDetails.HOST_NAME.detail, serviceInfo?.serviceName)
        cacheableObject.put(ServiceDetails.ATTRIBUTES.detail, attributesData)
        if (!discoveryHelper.isUsingAdvancedBonjourMode)
            callback(cacheableObject, ip)
        else
            discoveryHelper.apply {
                retrieveDeepDeviceData(cacheableObject, ip, supportsHttps) {
                    callback(it, ip)
                }
            }
    }
}
