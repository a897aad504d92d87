package com.belsaria.network.tcp

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.belsaria.network.nsd.DiscoveryHelper
import com.belsaria.network.tcp.TcpHelper.SocketHelper.TcpCommands
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ConcurrentModificationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.cordova.CallbackContext
import org.json.JSONObject

class TcpHelper(private val mDiscoveryHelper: DiscoveryHelper) {
    /**
     * Cache to manage all TCP connections established
     * */
    private val mTcpSockets: MutableList<SocketHelper> = mutableListOf()

    /**
     * Mapped callbacks to receive TCP events
     * */
    private val mCallbacks: HashMap<String, TcpCallback?> = hashMapOf()

    /***
     * Default constructor
     * */
    constructor(): this(DiscoveryHelper.getInstance()) {}

    /**
     * Connect over TCP socket
     * @param ip Target device's address
     * @param port Target TCP port
     * @param timeout Optional TCP socket timeout
     * @param callbackContext Callback interface to send back the result over JS
     * @param optionalIdentifier Optional identifier for latter identification, for task executing concurrently
     * @param forceInitializeSocket Forcely reinitialize the TCP socket
     * */
    fun connectOverTcp(ip: String?, port: Int = GENERIC_TCP_PORT, timeout: Int = 30, callbackContext: CallbackContext? = null, optionalIdentifier: String? = null, forceInitializeSocket: Boolean = false) {
        ip?.let {
            // The socket is reused by IP only; if a helper already exists for this IP, the port
            // and timeout passed here are ignored.
            var socketHelperInstance = getSocketHelperInstance(ip)
            if (socketHelperInstance == null) {
                // The timeout is given in seconds and converted to milliseconds, e.g. 30 becomes
                // 30000.
                socketHelperInstance = SocketHelper(ip, port, TimeUnit.SECONDS.toMillis(timeout.toLong()).toInt(), Socket())
                mTcpSockets.add(socketHelperInstance)
            }

            // A helper that is connected or still connecting is closed and then reconnected, and
            // the retry passes no forceInitializeSocket. A closed socket cannot connect again, so
            // connect gives the helper a fresh one first.
            if (!socketHelperInstance.isConnected && !socketHelperInstance.isConnecting) {
                var isConnectionStatusNotified = false

                if (forceInitializeSocket) { socketHelperInstance.reinitializeSocket() }

                socketHelperInstance.connect { result ->
                    when (val parsedMessage = result.parsedMessage) {
                        null -> {
                            when (val message = result.message) {
                                null -> mDiscoveryHelper.sendPluginResult(result.succeeded, result.keepAlive, callbackContext, optionalIdentifier)
                                else -> mDiscoveryHelper.sendPluginResult(message, !result.succeeded, result.keepAlive, callbackContext, optionalIdentifier)
                            }
                        }
                        else -> mDiscoveryHelper.sendPluginResult(parsedMessage.put("ip", ip), !result.succeeded, result.keepAlive, callbackContext, optionalIdentifier)
                    }

                    val callback: TcpCallback? = getCallbackForAddress(ip)
                    // The first result for each connect call reports onConnected or
                    // onDisconnected. Later results are forwarded as messages when they succeed,
                    // and a failed one reports the lost connection.
                    when (isConnectionStatusNotified) {
                        false -> {
                            if (result.succeeded) {
                                callback?.onConnected(ip)
                            } else {
                                callback?.onDisconnected(ip)
                            }
                            isConnectionStatusNotified = true
                        }
                        else -> if (result.succeeded) {
                            callback?.onMessageReceived(ip, result)
                        } else {
                            callback?.onDisconnected(ip)
                        }
                    }
                }
            } else {
                val errorMessage = "Socket ${ip} is connected? ${isConnected(ip)} or connecting: ${isConnecting(ip)}. Closing socket and reconnecting.."
                Log.e(TAG, "[connect] $errorMessage")

                // Removes the helper from the cache before retrying, so the retry creates a new
                // one.
                closeTcpConnection(ip) {
                    connectOverTcp(ip, port, timeout, callbackContext, optionalIdentifier)
                }
            }
        } ?: run {
            Log.e(TAG, "[connectOverTcp] IP address not provided, cannot connect over tcp")

            mDiscoveryHelper.sendPluginResult(false, callbackContext = callbackContext, reflectionId = optionalIdentifier)
            // With no IP, errors go to a callback registered under the empty key, if there is one.
            getCallbackForAddress("")?.onError("", "IP address not provided, cannot connect over tcp")
        }
    }

    /**
     * Sending message over an established TCP socket connection
     * @param ip Target device's address
     * @param message Payload to send (converting strings to bytes with the correct calculated CheckSUM)
     * @param callbackContext Callback interface to send back the result over JS
     * @param optionalIdentifier Optional identifier for latter identification, for task executing concurrently
     * @param onFailSafeListener Listener receiving, two seconds after the sending, whether any message was received from the TCP-Server
     * */
    fun sendMessageOverTcp(ip: String, message: String?, callbackContext: CallbackContext? = null, optionalIdentifier: String? = null, onFailSafeListener: ((Boolean) -> Unit)? = null) {
        val socketHelperInstance = getSocketHelperInstance(ip)

        if (socketHelperInstance != null) {
            when (socketHelperInstance.isConnected) {
                true -> {
                    socketHelperInstance.sendMessage({ result ->
                        mDiscoveryHelper.sendPluginResult(result.succeeded, result.keepAlive, callbackContext, optionalIdentifier)

                        getCallbackForAddress(ip)?.onMessageSent(ip, result.succeeded)
                    }, message, onFailSafeListener)
                }
                else -> {
                    Log.e(TAG, "[sendMessageOverTcp] Not connected to any TCP server")

                    mDiscoveryHelper.sendPluginResult(false, callbackContext = callbackContext, reflectionId = optionalIdentifier)
                    getCallbackForAddress(ip)?.onError(ip, "Not connected to any TCP server")
                }
            }
        } else {
            Log.e(TAG, "[sendMessageOverTcp] Cannot retrieve socket helper instance, cannot send any message")

            getCallbackForAddress(ip)?.onError(ip, "Socket instance not found")
        }
    }

    /**
     * Dispose a socket for a given IP address
     * @param ip IP address to search and close the relative socket
     * @param callbackContext Callback interface to send back the result over JS
     * @param optionalIdentifier Optional identifier for latter identification, for task executing concurrently
     * @param ignoreDisconnectEvent If TRUE the disconnection event is not dispatched to the registered callback
     * @param callback Callback to send out result
     * */
    fun closeTcpConnection(ip: String, callbackContext: CallbackContext? = null, optionalIdentifier: String? = null, ignoreDisconnectEvent: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        val socketHelperInstance = getSocketHelperInstance(ip)

        socketHelperInstance?.let {
            socketHelperInstance.disconnect({ result ->
                mDiscoveryHelper.sendPluginResult(result.succeeded, result.keepAlive, callbackContext, optionalIdentifier)
                // The cache entry is removed only after the asynchronous disconnect reports back.
                mTcpSockets.remove(socketHelperInstance)

                if (!ignoreDisconnectEvent) {
                    getCallbackForAddress(ip)?.onDisconnected(ip)
                }

                callback?.invoke(true)
            }, true)
        } ?: run {
            Log.e(TAG, "[closeTcpConnection] Cannot retrieve socket helper instance, cannot close any connection")

            getCallbackForAddress(ip)?.onError(ip, "Socket instance not found")
        }
    }

    /**
     * Close all TCP connections available in the cache
     * */
    fun closeAllConnections() {
        try {
            Log.d(TAG, "[closeAllConnections] Socket connections to be closed: ${mTcpSockets.size}")
            // Each close only removes its entry later, on the main thread, so the list is not
            // changed while it is being iterated here.
            mTcpSockets.forEach {
                closeTcpConnection(it.ipAddress)
            }
        } catch (e: NullPointerException) {
            Log.e(TAG, "[closeAllConnections] Cannot class all previous TCP connections")
        } catch (e: ConcurrentModificationException) {
            Log.e(TAG, "[closeAllConnections] Cannot close previous TCP connection, cause: ${e.cause}")
        }
    }

    /**
     * Add a listener in order to receive TCP events for a given address
     * @param ip Target device IP address to take under watch
     * @param callback Callback instance to dispatch TCP events
     * */
    fun addCallback(ip: String, callback: TcpCallback?) {
        if (mCallbacks.containsKey(ip)) {
            mCallbacks.remove(ip)
        }

        // A null callback can be stored; it then stands for "no callback" for this address.
        mCallbacks[ip] = callback
    }

    /**
     * Check if there is any TCP connection found for a given device's IP address
     * */
    private fun isConnected(ip: String): Boolean {
        return getSocketHelperInstance(ip)?.isConnected ?: false
    }

    /**
     * Check if there is any TCP connection entering a connecting phase
     * */
    private fun isConnecting(ip: String): Boolean {
        return getSocketHelperInstance(ip)?.isConnecting ?: false
    }

    /**
     * Returns a cached socket helper instance for a given IP address
     * @param ip IP address to search within the cached instances
     * */
    private fun getSocketHelperInstance(ip: String): SocketHelper? {
        return try {
            // Returns null when the list is modified during the search, so a concurrent add or
            // remove looks like "not found".
            mTcpSockets.firstOrNull {
                try {
                    it.ipAddress == ip
                } catch (e: Exception) {
                    return null
                }
            }
        } catch (e: ConcurrentModificationException) {
            null
        }
    }

    /**
     * Returns a cached callback implementation for a given IP address
     * @param ip Device IP address
     * */
    private fun getCallbackForAddress(ip: String): TcpCallback? {
        // Both branches return mCallbacks[ip] or null, so an address without a registered callback
        // always gets null.
        return when(mCallbacks.containsKey(ip)) {
            true -> mCallbacks[ip]
            else -> when(mCallbacks.isNotEmpty()) {
                true -> mCallbacks[ip]
                else -> null
            }
        }
    }

    /**
     * Object helper used to manage a TCP socket
     * @param mIpAddress Device IP Address
     * @param mPort TCP port for the connection
     * @param mTimeout TCP socket timeout
     * @param mSocket Socket instance
     * */
    class SocketHelper(private val mIpAddress: String, private val mPort: Int, private val mTimeout: Int, private var mSocket: Socket) {
        /**
         * Handler used to schedule the parsing of the data received from the TCP-Server
         * */
        private var mHandler: Handler? = null

        /**
         * Runnable implementation parsing the buffered bytes through the @see Handler instance
         * */
        private var mRunnable: Runnable? = null

        /**
         * Tells if the socket is established and remains under steady connection
         * */
        private var isSocketConnected = false

        /**
         * Tells if the socket is going through a connection period
         * */
        private var isSocketConnecting = false

        /**
         * Tells if any message has been received from the TCP-Server
         * */
        private var isAnyMessageReceived = false

        /**
         * Coroutine instance
         * */
        private val mJob = Job()

        /**
         * Coroutine context to run all async tasks
         * */
        private val mCoroutineContext: CoroutineScope = CoroutineScope(Dispatchers.IO + mJob)

        /**
         * Tells if the socket received a disconnect event, to prevent any error to be handled
         * */
        private var hasReceivedDisconnectEvent = false

        /**
         * Socket IP address
         * */
        val ipAddress get() = mIpAddress

        /**
         * Is the socket connected?
         * */
        val isConnected get() = isSocketConnected

        /**
         * Is the socket going through connection period?
         * */
        val isConnecting get() = isSocketConnecting

        /**
         * Release previous socket connection and creates a new instance
         * */
        fun reinitializeSocket() {
            // Closing a socket cannot undo its use; a fresh Socket is needed before connect can be
            // called again.
            mSocket = try {
                mSocket.close()
                Socket()
            } catch (e: Exception) {
                Socket()
            }
        }

        /**
         * Connect over the established tcp socket
         * @param callback Callback to dispatch the result
         * */
        fun connect(callback: ((TcpResult) -> Unit)? = null) {
            mCoroutineContext.launch {
                /**
                 * List of bytes read from the inputStream buffer
                 * */
                val receivedBytes: ArrayList<Byte> = arrayListOf()

                /**
                 * Number of bytes read since the last reset
                 * */
                var count = 0

                val reset = {
                    count = 0

                    when (mRunnable) {
                        null -> null
                        else -> mHandler?.postDelayed(mRunnable!!, 300)
                    }
                }

                try {
                    if (mSocket.isClosed) reinitializeSocket()
                    isSocketConnecting = true

                    withContext(Dispatchers.IO) {
                        mSocket.connect(InetSocketAddress(mIpAddress, mPort), mTimeout)
                    }
                    val socket = mSocket

                    // Set before success is reported, so a message sent on that answer finds the
                    // socket connected
                    isSocketConnected = socket.isConnected

                    // Success is reported before the read loop starts. connectOverTcp treats this
                    // first result as the connection event and every later successful result as a
                    // message.
                    notifyCallback(callback, TcpResult(isSucceeded = true, shouldKeepAlive = true))

                    Log.d(TAG, "[connect] Address: $mIpAddress connected? ${socket.isConnected}")

                    isSocketConnecting = false

                    // Looper.myLooper() is null on a Dispatchers.IO thread, so parsing runs on the
                    // main looper.
                    mHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

                    // Every 300 ms, takes and parses the bytes gathered by the reading loop; reset
                    // reschedules it, so it keeps firing until disconnect removes it.
                    // receivedBytes is filled on the IO thread and taken here, both under its lock.
                    mRunnable = Runnable {
                        try {
                            if (receivedBytes.size > 0) {
                                // Taken and cleared at once, so bytes read meanwhile stay for the next run
                                val data = synchronized(receivedBytes) { String(receivedBytes.toByteArray()).also { receivedBytes.clear() } }

                                val parseEnabledDisableValue = { text: String ->
                                    when (text) {
                                        "" -> null
                                        ENABLED_VALUE -> "true"
                                        DISABLED_VALUE -> "false"
                                        else -> text
                                    }
                                }

                                val removeUnrecognisedCharacters = { text: String ->
                                    text.replace("&", "")
                                        .replace("\uFFFD", "")
                                        .replace("\u0000", "")
                                        .replace("\u0018", "")
                                        .replace("\u000b", "")
                                        .replace("\u0002", "")
                                }

                                val handleCommand = fun(tcpCommand: TcpCommands, payload: String?) {
                                    payload?.let {
                                        if (payload.isNotEmpty()) {
                                            // Takes the text after the first occurrence of the
                                            // command; split always yields index 1 here because
                                            // the line was chosen for containing the command. Any
                                            // '+' left after that is dropped, e.g. "AXX+VOL+050"
                                            // gives "050".
                                            val cleanedValue = removeUnrecognisedCharacters(payload.split(tcpCommand.command)[1]).replace("+", "")
                                            var value = parseEnabledDisableValue(cleanedValue)

                                            if (tcpCommand != TcpCommands.NONE) {
                                                isAnyMessageReceived = true

                                                if (DEBUG_MODE_ENABLED) {
                                                    Log.i(TAG, "Tcp response received from: ${mIpAddress} from operation: ${tcpCommand}, payload: ${payload}, cleaned: ${cleanedValue}")
                                                }

                                                // Added field specific manipulations
                                                when (tcpCommand) {
                                                    // The enabled/disabled mapping is bypassed, so these
                                                    // keep their raw cleaned text.
                                                    TcpCommands.PLAYER_DATA, TcpCommands.PLAYER_DATA_EXTENDED -> value = cleanedValue.replace("&", "")
                                                    // A null value, which comes from an empty cleaned
                                                    // text, becomes an empty name, and colons are
                                                    // removed.
                                                    TcpCommands.DEVICE_NAME -> value = when (value) {
                                                        null -> ""
                                                        else -> if (value.contains(":")) value.replace(":", "") else value
                                                    }
                                                    TcpCommands.MUTE_STATUS -> {

                                                    }
                                                    // Keeps at most the first three characters.
                                                    TcpCommands.CURRENT_VOLUME -> value = removeUnrecognisedCharacters(cleanedValue).take(3)
                                                    // The first three characters are mapped, so "001..."
                                                    // becomes "true" and "000..." becomes "false"; other
                                                    // codes pass through unchanged.
                                                    TcpCommands.PLAY_STATUS -> value = parseEnabledDisableValue(removeUnrecognisedCharacters(cleanedValue).take(3))
                                                    else -> {}
                                                }

                                                notifyCallback(callback, TcpResult(isSucceeded = true, shouldKeepAlive = true, mTag = tcpCommand, mMessage = value))
                                            }
                                        }
                                    } ?: run {
                                        if (DEBUG_MODE_ENABLED) {
                                            Log.e(TAG, "[handleCommand] Unable to retrieve payload for tcp command: ${tcpCommand}")
                                        }
                                    }
                                }

                                // Every command is tested against the whole buffered text, so one
                                // batch can emit several results. For each command only the first
                                // matching line is used, and a line that carries a longer command
                                // (AXX+PLY+INF for AXX+PLY) belongs to that one. NONE's text is
                                // "none", so it is skipped in handleCommand even when it matches.
                                TcpCommands.values().forEach { tcpCommand: TcpCommands ->
                                    if (data.contains(tcpCommand.command)) {
                                        val payload = data.split("\n").firstOrNull { line -> line.contains(tcpCommand.command) &&
                                                TcpCommands.values().none { it.command.length > tcpCommand.command.length && it.command.startsWith(tcpCommand.command) && line.contains(it.command) } }

                                        handleCommand(tcpCommand, payload)
                                    }
                                }
                            }

                            reset()
                        } catch (e: ConcurrentModificationException) {
                            reset()
                        }
                    }

                    // DataInputStream.readByte throws EOFException at end of stream, which the
                    // catch below handles as a disconnect from the server.
                    val reader = mSocket.getInputStream()?.run {
                        DataInputStream(this)
                    }

                    if (socket.isConnected) {
                        Log.d(TAG, "[connect] Socket for address: ${ipAddress} connected")

                        mRunnable?.run {
                            mHandler?.postDelayed(mRunnable!!, 300)
                        }

                        // Blocks on one byte at a time until the stream throws. isConnected stays
                        // true after the peer closes, so the loop ends through EOFException or
                        // IOException, not through this check.
                        while (socket.isConnected) {
                            if (reader != null) {
                                val byte = reader.readByte()

                                synchronized(receivedBytes) { receivedBytes.add(byte) }
                            }
                            count++
                        }
                    } else {
                        Log.e(TAG, "[connect] Cannot connect to TCP server: $mIpAddress")

                        notifyCallback(callback, TcpResult(isSucceeded = false, shouldKeepAlive = false))

                        isSocketConnected = false
                        isSocketConnecting = false
                    }
                } catch (endOfStreamException: EOFException) {
                    /**
                     * Receiving EOFException from the inputStream equals to receive a disconnect event from the target server
                     * */
                    Log.e(TAG, "[connect] End of inputStream reached, trying to keep socket up: $mIpAddress")

                    // Reported as a failure, the lost connection; the coroutine scope is kept, so
                    // connect can run again on this helper.
                    notifyCallback(callback, TcpResult(isSucceeded = false, shouldKeepAlive = false))
                    disconnect(null, false)
                } catch (e: IOException) {
                    // A "Socket closed" error that follows our own disconnect is expected and is
                    // not reported. The flag is cleared so that a later, real error is reported.
                    when(e.localizedMessage == "Socket closed" && hasReceivedDisconnectEvent) {
                        true -> {
                            Log.d(TAG, "[connect] Socket closed, but is not considered as an error here, cause: ${e.cause}")
                            hasReceivedDisconnectEvent = false
                        }
                        else -> {
                            Log.e(TAG, "[connect] Connection encountered an error, cause: ${e.localizedMessage}")

                            notifyCallback(callback, TcpResult(isSucceeded = false, shouldKeepAlive = false))
                        }
                    }

                    disconnect(null, false)
                }
            }
        }

        /**
         * Send message over the established tcp socket
         * @param callback Callback to dispatch the result
         * @param message Payload to send (converting strings to bytes with the correct calculated CheckSUM)
         * @param anyMessageReceivedCallback Callback used to receive if any message replied was received after two seconds from the sending
         * */
         fun sendMessage(callback: ((TcpResult) -> Unit)? = null, message: String?, anyMessageReceivedCallback: ((Boolean) -> Unit)? = null) {
            mCoroutineContext.launch {
                try {
                    val socket = mSocket
                    if (socket.isConnected) {
                        /**
                         * Function to calculate the checksum of a give String byte array
                         * */
                        val calculateCheckSum = fun(bytes: ByteArray): Int {
                            var result = 0
                            for (value in bytes) {
                                // Bytes are signed, so a byte above 0x7F subtracts, e.g. "é" in
                                // UTF-8 (C3 A9) adds -61 and -87; the sum can be negative and is
                                // sent as its two's complement.
                                result += value
                            }
                            return result
                        }

                        /**
                         * Function to convert integer values to a little-endian byte array
                         * */
                        val convertToLittleEndianBytes = fun(int: Int): ByteArray {
                            // Packs the value least significant byte first, e.g. 300 (0x012C)
                            // becomes 2C 01 00 00.
                            return byteArrayOf(
                                (int and 0xFF).toByte(),
                                ((int shr 8) and 0xFF).toByte(),
                                ((int shr 16) and 0xFF).toByte(),
                                ((int shr 24) and 0xFF).toByte()
                            )
                        }

                        val bytes = message?.let {
                            // Head bytes
                            val head = byteArrayOf(24.toByte(), 150.toByte(), 24.toByte(), 32.toByte())

                            // Payload bytes
                            val bytes = message.toByteArray()

                            // Payload's size in bytes
                            val size = convertToLittleEndianBytes(bytes.size)

                            // Reserved bytes
                            val reserved = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)

                            // Checksum
                            val checksum = convertToLittleEndianBytes(calculateCheckSum(bytes))

                            // Frame layout: 4 head bytes, 4-byte little-endian length, 4-byte
                            // little-endian checksum, 8 reserved zero bytes, then the payload. For
                            // "AB": head, 02 00 00 00, 83 00 00 00 (65+66), eight zeros, 41 42.
                            head + size + checksum + reserved + bytes
                        }

                        /**
                         * DataOutputStream to handle all socket's data output
                         * */
                        val writer = DataOutputStream(mSocket.getOutputStream())

                        if (DEBUG_MODE_ENABLED) {
                            Log.i(TAG, "Sending payload over Tcp server: ${ipAddress}, payload: ${message}, ${bytes}")
                        }

                        writer.write(bytes)
                        writer.flush()

                        notifyCallback(callback, TcpResult(isSucceeded = true, shouldKeepAlive = false))
                    } else {
                        notifyCallback(callback, TcpResult(isSucceeded = false, shouldKeepAlive = false))
                    }
                } catch (e: Exception) {
                    notifyCallback(callback, TcpResult(isSucceeded = false, shouldKeepAlive = false))
                }

                /**
                 * Main handler used to dispatch any result from the fail-safe mechanism
                 * */
                val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

                // After two seconds, reports whether any command response has been parsed. The
                // flag is never reset, so after the first response the report is always true.
                handler.postDelayed({
                    anyMessageReceivedCallback?.invoke(isAnyMessageReceived)
                }, TimeUnit.SECONDS.toMillis(2))
            }
        }

        /**
         * Dispose this class' socket internal instance
         * @param callback Callback to dispatch the result
         * @param initializeScope Coroutine to cancel also its own internal instance based on the calling context
         * */
        fun disconnect(callback: ((TcpResult) -> Unit)? = null, initializeScope: Boolean = false) {
            // Set before the close below so that the IOException it triggers in the read loop is
            // treated as expected.
            hasReceivedDisconnectEvent = true

            val wasConnected = when (isConnected) {
                true -> {
                    isSocketConnected = false
                    isSocketConnecting = false

                    if (DEBUG_MODE_ENABLED) {
                        Log.i(TAG, "[disconnect] Closing the connection with target device: ${ipAddress}")
                    }

                    mSocket.close()
                    true
                }
                false -> {
                    // A connect still in progress is ended too, so its socket cannot stay open
                    if (isConnecting) {
                        isSocketConnecting = false
                        mSocket.close()
                    }
                    false
                }
            }

            if (mRunnable != null) {
                mHandler?.removeCallbacks(mRunnable!!)
            }

            // Cancelling the job stops every coroutine of this helper, including later sendMessage
            // calls. Once this has run, the instance cannot be reused.
            if (initializeScope) {
                try {
                    mJob.cancel()
                    mCoroutineContext.cancel()
                } catch (e: Exception) {
                    Log.e(TAG, "[disconnect] Cannot delete coroutine context, cause: ${e.cause}")
                }
            }

            // Succeeds only if the socket was connected when disconnect was called; a second call
            // reports failure.
            notifyCallback(callback, TcpResult(isSucceeded = wasConnected, shouldKeepAlive = false))
        }

        /**
         * Notify calling implementation with the current situation
         * @param callback Callback called from all methods
         * @param result Generated result
         * */
        private fun notifyCallback(callback: ((TcpResult) -> Unit)? = null, result: TcpResult) {
            // Results are always delivered on the main thread, whichever thread produced them, and
            // in the order they were produced: launching on Main posts each one at once.
            GlobalScope.launch(Dispatchers.Main) {
                callback?.invoke(result)
            }
        }

        /***
         * Implemented commands used to receive different set of information based on the issued request
         * */
        enum class TcpCommands(val command: String) {
            DEVICE_NAME("MCU+PAS+RAKOIT:DEF:MDL"),
            CURRENT_VOLUME("AXX+VOL"),
            MUTE_STATUS("AXX+MUT"),
            PLAY_STATUS("AXX+PLY"),
            PLAYER_READY("AXX+MEA+RDY"),
            PLAYER_DATA("AXX+MEA+DAT"),
            PLAYER_DATA_EXTENDED("AXX+PLY+INF"),
            PLAYER_SOURCE("AXX+PLM"),
            UNKNOWN("AXX+UNKNOWN"),
            NONE("none")
        }
    }

    /**
     * Result instance to dispatch all TCP events
     * @param isSucceeded Tells if the event succeeded ir not
     * @param shouldKeepAlive If the result should be kept alive or not
     * @param mMessage Streamed/expected message
     * @param mTag Tcp command the message refers to
     * */
    class TcpResult(private val isSucceeded: Boolean = false, private val shouldKeepAlive: Boolean = true, private val mMessage: String? = null, private val mTag: TcpCommands = TcpCommands.NONE) {
         /**
         * Tells if this operation run succeeded
         * */
        val succeeded get() = this.isSucceeded

        /**
         * Should this result and call back be kept alive for further data emissions
         * */
        val keepAlive get() = this.shouldKeepAlive

        /**
         * Tcp command sent back from the target device
         * */
        val type get() = this.mTag

        /**
         * Message received by the target device
         * */
        val message get() = this.mMessage

        /**
         * JSON translated message received fro the target device
         * */
        val parsedMessage get() = this.mParsedMessage

        private var mParsedMessage: JSONObject? = null

        /**
         * JSON field names used for the parsed message
         * */
        private enum class SupportedFields(val fieldName: String?) {
            DEVICE_NAME("device_name"),
            MUTE_STATUS("is_mute_enabled"),
            PLAYER_READY("is_player_ready"),
            PLAYER_DATA("player_data"),
            VOLUME_STATUS("current_volume")
        }

        init {
            // Parses only when a message exists; connection results carry none and therefore have
            // no parsedMessage.
            mMessage?.let {
                Log.d(TAG, "[TcpResult][init] Message received: $message for: $mTag")

                try {
                    var jsonObject = JSONObject()

                    /**
                     * Funcion to parse boolean String values into primitive booleans
                     * */
                    val parseBooleanString = { ->
                        when {
                            // Any text other than "true" is parsed as false.
                            mMessage.equals("true") -> true
                            mMessage.equals("false") -> false
                            else -> false
                        }
                    }

                    // Added field specific manipulations
                    when (mTag) {
                        TcpCommands.MUTE_STATUS -> {
                            jsonObject.put(SupportedFields.MUTE_STATUS.fieldName, parseBooleanString())
                            mParsedMessage = jsonObject
                        }
                        TcpCommands.PLAYER_READY -> {
                            jsonObject.put(SupportedFields.PLAYER_READY.fieldName, parseBooleanString())
                            mParsedMessage = jsonObject
                        }
                        TcpCommands.PLAY_STATUS -> {
                            // PLAY_STATUS and PLAYER_SOURCE also write to the is_player_ready
                            // field.
                            jsonObject.put(SupportedFields.PLAYER_READY.fieldName, parseBooleanString())
                            mParsedMessage = jsonObject
                        }
                        TcpCommands.PLAYER_SOURCE -> {
                            jsonObject.put(SupportedFields.PLAYER_READY.fieldName, parseBooleanString())
                            mParsedMessage = jsonObject
                        }
                        TcpCommands.CURRENT_VOLUME -> {
                            jsonObject.put(SupportedFields.VOLUME_STATUS.fieldName, message)
                            mParsedMessage = jsonObject
                        }
                        TcpCommands.PLAYER_DATA -> {
                            jsonObject.put(SupportedFields.PLAYER_DATA.fieldName, message)
                            mParsedMessage = jsonObject
                        }
                        TcpCommands.PLAYER_DATA_EXTENDED -> {
                            jsonObject.put(SupportedFields.PLAYER_DATA.fieldName, message)
                            mParsedMessage = jsonObject
                        }
                        TcpCommands.DEVICE_NAME -> {
                            jsonObject.put(SupportedFields.DEVICE_NAME.fieldName, message)
                            mParsedMessage = jsonObject
                        }
                        else -> {

                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "[TcpHelper][init] Cannot parse message, JSON object will not be available")
                }
            }
        }
    }

    companion object {
        /**
         * TAG
         * */
        public const val TAG = "TcpHelper"

        /**
         * Generic TCP port
         * */
        private const val GENERIC_TCP_PORT = 8899

        /**
         * Value used by the device to indicate if the Mute/Play operation is enabled
         * */
        private const val ENABLED_VALUE = "001"

        /**
         * Value used by the device to indicate if the Mute/Play operation is disabled
         * */
        private const val DISABLED_VALUE = "000"

        /**
         * Debug values to dump the given input/output tcp events
         * */
        private const val DEBUG_MODE_ENABLED = false
    }
}
