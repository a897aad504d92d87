/*
 * String keys for a service's details, each held in detail, such as ip, port and host_name.
 */
package com.belsaria.network.nsd

enum class ServiceDetails(val detail: String) {
    IP("ip"),
    PORT("port"),
    HOST_NAME("host_name"),
    VENDOR("vendor"),
    ATTRIBUTES("attributes"),
    SUPPORTS_HTTPS("supports_https"),
    SSID("ssid"),
    DESCRIPTION("description"),
    DETAILS("details"),
    INFO_DATA("infoData"),
    SLAVE_DATA("slaveData")
}
