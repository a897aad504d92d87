/*
 * Receives each connection state evaluation together with the previous state and SSID.
 */
package com.belsaria.network.utils

interface NetworkChangeListener {
    fun onConnectionChanged(
        connectionDetails: ConnectionDetails,
        previousConnectionDetails: ConnectionDetails,
        ssid: String?
    )
}
