/*
 * Listener for TCP events, each keyed by an ip string: connect, disconnect, errors, sends, and
 * received TcpResult values.
 */
package com.belsaria.network.tcp

/**
 * Callbacks for TCP connection events
 */
interface TcpCallback {
    fun onMessageReceived(ip: String, result: TcpHelper.TcpResult)
    fun onConnected(ip: String)
    fun onDisconnected(ip: String)
    fun onError(ip: String, error: String)
    fun onMessageSent(ip: String, isSucceeded: Boolean)
}
