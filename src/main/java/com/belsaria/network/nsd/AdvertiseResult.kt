/*
 * String keys for the fields of an advertise result, each held in field.
 */
package com.belsaria.network.nsd

enum class AdvertiseResult(val field: String) {
    DEVICE_NAME("device_name"),
    BYTES("bytes"),
    MANUFACTURER("manufacturer"),
    POWER("power"),
    IS_CONNECTABLE("isConnectable")
}
