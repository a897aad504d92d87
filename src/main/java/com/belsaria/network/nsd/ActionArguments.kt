package com.belsaria.network.nsd

/**
 * List of constants arguments that are sent accross
 */
enum class ActionArguments(val argument: String) {
    /**
     * The string values are the JSON keys read from action arguments, so renaming them breaks
     * callers.
     */
    NAME("name"),
    SSID("ssid"),
    PASSWORD("password"),
    IS_WIFI_OPEN("isWiFiOpen"),
    SKIP_ACCESS_POINT_CONNECTION("skipAccessPointConnection"),
    TIMEOUT("timeout")
}
