package com.belsaria.network.nsd

/**
 * HTTP request methods
 */
enum class RequestMethod {
    /**
     * Only these three methods exist; any other HTTP method has no constant here.
     */
    GET, POST, PUT
}
