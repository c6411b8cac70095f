/*
 * Routes four-argument results from the accept thread back onto the server's loop. Kinds 0 and 1
 * report server socket setup. Any other kind hands a new client socket to the HttpServer2 held by
 * handlerHolder, which takes one socket at a time and queues the rest with a five-minute timeout.
 */
package app.http

import app.binding.ParcelDecoder
import app.core.BoundDispatcher
import app.job.FunctionArgTask
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

// One bound four-argument function reference; `kind` selects which target it stands for.
public class ServerSocketCallback(arity: Int, receiver: Any?, owner: Class<*>?, name: String, signature: String, flags: Int, val kind: Int) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (kind) {
            0 -> {
                HttpServer.onServerSocketSetup((receiver as HttpServer), p1, (p2 as ServerSocket?), (p3 as Int), (p4 as IOException?))
                return Unit
            }
            1 -> {
                HttpServer.onServerSocketSetup((receiver as HttpServer), p1, (p2 as ServerSocket?), (p3 as Int), (p4 as IOException?))
                return Unit
            }
            else -> {
                val st = (p2 as Socket)
                val ip = (p3 as String)
                val server = (receiver as HttpServer)
                // Sockets from a replaced session, or that arrive when there is no handler holder,
                // are closed without being handled.
                if (p1 !== server.token) {
                    ParcelDecoder.closeSocketQuietly(st)
                } else {
                    val holder = server.handlerHolder
                    if (holder != null) {
                        val socketInfo = ClientSocket(ip, st)
                        val httpServer = holder.delegate as HttpServer2
                        val handling = httpServer.pendingCount
                        // pendingCount acts as a one-slot gate. At 0 the socket is taken, the
                        // count becomes 1, and the socket is handled on handlerThread; at 1 or
                        // more it goes to the queue.
                        if (handling < 1) {
                            httpServer.pendingCount = handling + 1
                            val handlerLoop = httpServer.handlerThread
                            if (handlerLoop != null) {
                                val dispatcher = BoundDispatcher(1, httpServer, HttpServer2::class.java, "handlerHttp",
                                        "handlerHttp(Ljava/net/Socket;)V", 0, 11)
                                handlerLoop.post(FunctionArgTask(dispatcher, st))
                            } else {
                                // Without a handler thread the increment is undone, so the slot is
                                // not left taken by a socket that was closed.
                                httpServer.pendingCount = handling
                                ParcelDecoder.closeSocketQuietly(st)
                            }
                        } else {
                            // Too many sockets in work: queue this one and drop it if it waits too long.
                            httpServer.queue.add(socketInfo)
                            val dispatcher = BoundDispatcher(1, httpServer, HttpServer2::class.java, "didWaitHandleTimeout",
                                    "didWaitHandleTimeout(Lcom/dorsazo/server/http/SimpleHttpServer\$SocketInfo;)V",
                                    0, 12)
                            val timeoutTask = FunctionArgTask(dispatcher, socketInfo)
                            // After 300000 ms (five minutes), didWaitHandleTimeout receives the
                            // queued entry. The task is also stored on socketInfo.handler, which
                            // ties the timeout to that queue entry.
                            httpServer.fallbackTimeout.postDelayed(timeoutTask, 300000L)
                            socketInfo.handler = timeoutTask
                        }
                    } else {
                        ParcelDecoder.closeSocketQuietly(st)
                    }
                }
                return Unit
            }
        }
    }

}
