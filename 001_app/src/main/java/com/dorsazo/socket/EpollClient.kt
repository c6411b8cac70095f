package com.dorsazo.socket

import android.os.Handler
import app.console.ReplyWriter
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * One LAN console connection to a peer device's console port (7777): lines typed with
 * `console exec` go out one per line, every line the peer answers goes to [sink]. The first line
 * sent after connecting is the secure code (the sink's prefix, possibly empty). Connecting and
 * writing run on the given handler's thread, reading on a thread of its own.
 */
class EpollClient(private val sink: ReplyWriter) {

    /** Told of CONNECTED and CLOSED, on the thread that saw the change. */
    interface Listener {
        fun onClientState(client: EpollClient, state: Int)
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 2
        const val STATE_CLOSED = 3
        const val CONNECT_TIMEOUT = 10_000

        @JvmStatic
        fun stateName(state: Int): String = when (state) {
            STATE_IDLE -> "idle"
            STATE_CONNECTING -> "connecting"
            STATE_CONNECTED -> "connected"
            STATE_CLOSED -> "closed"
            else -> "unknown($state)"
        }
    }

    @Volatile
    var host: String = ""
        private set

    @Volatile
    var port: Int = 0
        private set

    /** Read and written under this object's lock. */
    var state: Int = STATE_IDLE
        private set

    private var socket: Socket? = null
    private var output: OutputStream? = null
    private var handler: Handler? = null
    private var listener: Listener? = null

    fun connect(host: String, port: Int, handler: Handler, listener: Listener?) {
        synchronized(this) {
            if (state != STATE_IDLE) throw IllegalStateException("already used: ${stateName(state)}")
            this.host = host
            this.port = port
            this.handler = handler
            this.listener = listener
            state = STATE_CONNECTING
        }
        handler.post { doConnect() }
    }

    private fun doConnect() {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT)
        } catch (e: IOException) {
            closeQuietly(s)
            sink.write("Connect $host:$port failed: $e", true)
            close()
            return
        }
        synchronized(this) {
            if (state == STATE_CLOSED) {
                closeQuietly(s)
                return
            }
            socket = s
            output = s.getOutputStream()
            state = STATE_CONNECTED
        }
        sink.write("Connected to $host:$port", false)
        listener?.onClientState(this, STATE_CONNECTED)
        Thread({ readLoop(s) }, "console-$host").start()
        send(sink.prefix.toByteArray(Charsets.UTF_8))
    }

    private fun readLoop(s: Socket) {
        try {
            val reader = s.getInputStream().bufferedReader(Charsets.UTF_8)
            while (true) {
                val line = reader.readLine() ?: break
                sink.write(line, false)
            }
        } catch (e: IOException) {
            if (synchronized(this) { state } != STATE_CLOSED) {
                sink.write("Connection $host:$port broken: $e", true)
            }
        }
        close()
    }

    /** Sends [data] and a line end to the peer; a client that is not connected says so. */
    fun write(data: ByteArray) {
        val h = handler
        if (h == null) {
            sink.write("Not connected: $host:$port", true)
            return
        }
        h.post { send(data) }
    }

    private fun send(data: ByteArray) {
        val out = synchronized(this) { output }
        if (out == null) {
            sink.write("Not connected: $host:$port (${stateName(synchronized(this) { state })})", true)
            return
        }
        try {
            out.write(data)
            out.write('\n'.code)
            out.flush()
        } catch (e: IOException) {
            sink.write("Write to $host:$port failed: $e", true)
            close()
        }
    }

    /** Ends the connection (at most once) and tells the listener. */
    fun close() {
        val s: Socket?
        synchronized(this) {
            if (state == STATE_CLOSED) return
            state = STATE_CLOSED
            s = socket
            socket = null
            output = null
        }
        if (s != null) {
            closeQuietly(s)
            sink.write("Disconnected from $host:$port", false)
        }
        listener?.onClientState(this, STATE_CLOSED)
    }

    private fun closeQuietly(s: Socket) {
        try {
            s.close()
        } catch (e: IOException) {
        }
    }
}
