package com.belsaria.network.upnp

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/**
 * A device that answered an SSDP search. Its description XML, and the friendly name in it, are
 * fetched from the LOCATION address by downloadSpecs.
 */
class UPnPDevice(val inetAddress: InetAddress, private val headers: Map<String, String>) {

    val location: String? = headers["LOCATION"]
    var rawXml: String? = null
        private set
    var friendlyName: String? = null
        private set

    /**
     * @throws java.io.IOException when the description cannot be fetched
     */
    fun downloadSpecs() {
        val connection = URL(location ?: return).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val xml = connection.inputStream.bufferedReader().use { it.readText() }
            rawXml = xml
            friendlyName = FRIENDLY_NAME.find(xml)?.groupValues?.get(1)?.trim()
        } finally {
            connection.disconnect()
        }
    }

    // One device per USN (or location), whatever the number of replies it sends
    override fun equals(other: Any?) = other is UPnPDevice && identity() == other.identity()

    override fun hashCode() = identity().hashCode()

    private fun identity() = headers["USN"] ?: location ?: inetAddress.hostAddress

    companion object {
        private const val TIMEOUT_MS = 5000
        private val FRIENDLY_NAME = Regex("<friendlyName>([^<]*)</friendlyName>")

        /** Reads an SSDP reply (status line and headers); null when it is not a search answer. */
        fun fromReply(address: InetAddress, reply: String): UPnPDevice? {
            val lines = reply.split("\r\n", "\n")
            if (!lines.first().startsWith("HTTP/1.1 200")) return null
            val headers = lines.drop(1).mapNotNull { line ->
                val colon = line.indexOf(':')
                if (colon > 0) line.substring(0, colon).trim().uppercase() to line.substring(colon + 1).trim() else null
            }.toMap()
            return UPnPDevice(address, headers)
        }
    }
}
