/*
 * Fixed set of connection states, each with its display label.
 */
package com.belsaria.network.utils

enum class ConnectionDetails(val connection: String) {
    WIFI("WiFi"),
    CELLULAR("Cellular"),
    DISCONNECTED("Disconnected"),
    UNKNOWN("Unknown")
}
