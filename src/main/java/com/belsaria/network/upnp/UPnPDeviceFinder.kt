package com.belsaria.network.upnp

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import rx.Emitter
import rx.Observable

/**
 * Sends an SSDP M-SEARCH and emits one UPnPDevice per reply. The search ends, and the observable
 * completes, when no reply came for a while or when close is called; it never ends with an error.
 */
class UPnPDeviceFinder {

    private var mSocket: DatagramSocket? = null

    fun observe(): Observable<UPnPDevice> = Observable.create({ emitter: Emitter<UPnPDevice> ->
        try {
            DatagramSocket().use { socket ->
                mSocket = socket
                socket.soTimeout = RECEIVE_TIMEOUT_MS
                val search = M_SEARCH.format(ssdpAddress.hostString, ssdpAddress.port).toByteArray()
                socket.send(DatagramPacket(search, search.size, ssdpAddress))
                val buffer = ByteArray(2048)
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    UPnPDevice.fromReply(packet.address, String(packet.data, 0, packet.length))?.let { emitter.onNext(it) }
                }
            }
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "[observe] No more replies")
        } catch (e: SocketException) {
            Log.d(TAG, "[observe] Search closed")
        } catch (e: Exception) {
            Log.e(TAG, "[observe] Search failed: ${e.message}")
        }
        emitter.onCompleted()
    }, Emitter.BackpressureMode.BUFFER)

    fun close() {
        mSocket?.close()
    }

    companion object {
        private const val TAG = "UPnPDeviceFinder"
        private const val RECEIVE_TIMEOUT_MS = 5000
        private const val M_SEARCH = "M-SEARCH * HTTP/1.1\r\nHOST: %s:%d\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ssdp:all\r\n\r\n"

        /** Where the search is sent: the SSDP multicast group unless set (a run points it at this machine). */
        @JvmStatic
        var ssdpAddress = InetSocketAddress("239.255.255.250", 1900)
    }
}
