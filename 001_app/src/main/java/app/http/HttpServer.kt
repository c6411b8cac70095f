/*
 * Runs a small TCP listener whose work is split between a blocking accept thread and the owning
 * message loop. acceptLoop opens the server socket and accepts clients on the calling thread, and
 * each result is posted back to loop as a ServerSocketCallback, so onServerSocketSetup and client
 * handling run on the loop. A shared token object ties each accept session to the server:
 * callbacks carrying an older token are discarded and their sockets closed. When the socket cannot
 * be opened, state moves to 2 and a retry is scheduled ten seconds later; on success, state moves
 * to 3.
 */
package app.http

import android.text.TextUtils
import app.binding.BoundFunction
import app.binding.ParcelDecoder
import app.job.Arg4Task
import app.job.MessageLoop
import app.profile.install.MultiDispatcher
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

public class HttpServer {
    public var scheduler: MessageLoop? = null
    public var handlerHolder: MultiDispatcher? = null
    public var retryTask: BoundFunction? = null
    public var serverSocket: ServerSocket? = null
    public val logTag: String = "http-server"
    /**
     * The loop is captured when the object is built, so the object must be constructed on a thread
     * with a current MessageLoop, or the !! throws.
     */
    public val loop: MessageLoop = MessageLoop.current()!!
    @JvmField
    public var state: Int = 1
    public var port: Int = -1
    @Volatile
    public var token: Any = Object()
    /**
     * The literal is not empty, so this always yields "http-accepter".
     */
    public val threadName: String = if (TextUtils.isEmpty("http")) "accepter" else "http".plus("-accepter")

    public fun setState(st: Int) {
        // Repeated states are ignored, so the log records only real transitions.
        if (state == st) {
            return
        }
        val msg = "${threadName}~ setState: ${ParcelDecoder.stateName(state)} -> ${ParcelDecoder.stateName(st)}"
        val tag = logTag
        if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
        state = st
    }

    public fun checkOnLoop() {
        // Methods meant only for the loop call this check; calling from any other loop or thread
        // throws IllegalAccessError.
        if (MessageLoop.current() !== loop) {
            throw IllegalAccessError("Can't access this method on wrong loop, " +
                    "should on $loop, current is:${MessageLoop.current()}") }
    }

    companion object {
        @JvmStatic
        public fun onServerSocketSetup(server: HttpServer, token: Any?, socket: ServerSocket?, port: Int, e: IOException?) {
            // A socket opened for a replaced session is closed here. Close failures are swallowed
            // because the socket is being discarded anyway.
            if (token !== server.token) {
                // 忽略掉！
                if (socket != null) {
                    try {
                        socket.close()
                    } catch (closeError: IOException) {
                    }
                }
                return
            }
            // Any earlier retry reference is dropped before the outcome decides whether a new one
            // is set.
            server.retryTask = null
            if (e != null) {
                val msg = "${server.threadName}~ setup server socket on port[${port}] error, retry after " +
                        "10000 ms: $e"
                val tag = server.logTag
                if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                server.setState(2)
                // The retry wraps a CallbackAdapter of kind 0, which calls acceptLoop again with
                // the server's current token and port. scheduler must be set, or the !! below
                // throws.
                val retry = BoundFunction(
                    CallbackAdapter(
                        2, server, HttpServer::class.java,
                        "setupServerSocket", "setupServerSocket(Ljava/lang/Object;I)V", 0, 0
                    ), server.token, server.port, 1
                )
                server.scheduler!!.postDelayed(retry, 10000L)
                server.retryTask = retry
                return
            }

            // This is stored on the loop after acceptLoop has already begun accepting on its own
            // thread.
            server.serverSocket = socket

            val msg = "${server.threadName}~ server socket setup on port:$port"
            val tag = server.logTag
            if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
            server.setState(3)
        }

        @JvmStatic
        public fun acceptLoop(server: HttpServer, token: Any?, port: Int) {
            if (token !== server.token) {
                return
            }

            // acceptLoop blocks its calling thread in accept until the token is replaced.
            var serverSocket: ServerSocket
            try {
                 serverSocket = ServerSocket(port)
            } catch (e: IOException) {
                val loop = server.loop

                // Kind 1 reports the failure with a null socket; onServerSocketSetup then sets
                // state 2 and schedules the retry.
                val callback = ServerSocketCallback(
                        4, server, HttpServer::class.java,
                        "didSetupServerSocket",
                        "didSetupServerSocket(Ljava/lang/Object;Ljava/net/ServerSocket;ILjava/io/IOException;)V",
                        0, 1)
                loop.post(Arg4Task<Any?, ServerSocket?, Int, IOException?>(callback, token, null, port, e))
                return
            }

            val loop = server.loop

            val callback = ServerSocketCallback(
                    4, server, HttpServer::class.java,
                    "didSetupServerSocket",
                    "didSetupServerSocket(Ljava/lang/Object;Ljava/net/ServerSocket;ILjava/io/IOException;)V",
                    0, 0)

            // The success report is posted before the first accept, so clients may be accepted
            // before the loop has stored serverSocket or moved state to 3.
            loop.post(Arg4Task<Any?, ServerSocket?, Int, IOException?>(callback, token, serverSocket, port, null))

            // The token is tested only between accepts, so replacing it does not wake an accept
            // that is already blocked.
            while (token === server.token) { // 标记未被替换。
                try {
                    val socket = serverSocket.accept()
                    val addr = socket.getRemoteSocketAddress() as InetSocketAddress
                    val remoteHost = addr.getAddress().getHostAddress()
                    val remotePort = addr.port
                    val msg = "${server.threadName}~ new client socket: ${remoteHost}:${remotePort}"
                    val tag = server.logTag
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(tag, null, msg, null)
                    val socketLoop = server.loop
                    val socketCallback = ServerSocketCallback(
                            4, server, HttpServer::class.java,
                            "didGotNewSocket",
                            "didGotNewSocket(Ljava/lang/Object;Ljava/net/Socket;Ljava/lang/String;I)V",
                            0, 2)
                    // Client handling moves to the loop along with the token, so
                    // ServerSocketCallback can drop sockets that arrive after the session was
                    // replaced.
                    socketLoop.post(Arg4Task<Any?, Socket, String, Int>(socketCallback, token, socket, remoteHost, remotePort))
                } catch (e: IOException) {
                    // Accept errors are logged, and the loop keeps going with the same server
                    // socket.
                    val msg = "${server.threadName}~ accept client socket error - ${e}"
                    val tag = server.logTag
                    if (ParcelDecoder.hasLogger()) ParcelDecoder.logVerbose(tag, null, msg, null)
                }
            }
        }
    }
}
