/*
 * Runs a small HTTP/1.1 server: start() sets up an HttpServer whose accept loop runs on its own
 * MessageLoop and reports to a MultiDispatcher, and stop() tears down that loop, the listening
 * socket and a separate handler loop. Each accepted Socket goes through handleRequest, which
 * parses the request line, headers and an optional POST body straight from the socket. It passes
 * an HttpRequest to the first registered RequestHandler and writes the HttpResponse back with
 * permissive CORS headers. Errors become replies through sendErrorResponse, and after a handled
 * connection the socket is closed and finishHandlerHttp is posted to the main scope executor.
 */
package app.http

import app.binding.BoundFunction
import app.job.DispatchTask
import app.job.FunctionTask
import app.job.MessageLoop
import app.job.ThreadPump
import app.profile.install.MultiDispatcher
import app.runtime.AppGlobals
import app.util4.Helpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.LinkedList
import kotlin.math.min

/**
 * Server: Hold a ServerSocket listener and dispatch request to handlers
 * */

class HttpServer2(private val port: Int) {

    companion object {
        /**
         * Reads one byte at a time up to a newline or end of stream and turns each byte directly
         * into a char, so a CR before the LF stays in the result and non-ASCII bytes are not
         * decoded as UTF-8. At end of stream it returns what it has, possibly an empty string.
         */
        private fun readLine(stream: InputStream): String {
            val sb = StringBuilder()
            sb.setLength(0)

            while (true) {
                val ch = stream.read()
                if (ch == '\n'.code) {
                    break
                }
                if (ch == -1) {
                    break
                }
                sb.append(ch.toChar())
            }

            return sb.toString()
        }


        /**
         * Serves one connection synchronously on the calling thread and closes the socket before
         * returning or rethrowing.
         */
        fun handleRequest(server0: HttpServer2, socket: Socket) {
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                input = socket.getInputStream()
                output = socket.getOutputStream()

                val headers = HashMap<String, String>()
                val charset = Charsets.UTF_8

                val titleLine = readLine(input)
                if (Helpers.isLogEnabled()) {
                    Helpers.e("http-server", null, "title: $titleLine", null)
                }

                // For "GET /a HTTP/1.1\r" this gives three parts, of which only the method and URL
                // are used; an empty or one-word line is rejected and ends as a 500 reply via the
                // outer catch.
                val methods = titleLine.split(" ")
                if (methods.size < 2) {
                    throw IllegalArgumentException("Wrong http line: $titleLine")
                }

                val method = methods[0]
                val url = methods[1]

                headers.clear()
                while (true) {
                    // Trimming removes the trailing CR, so the blank CRLF line that ends the
                    // headers becomes empty; end of stream also yields an empty line and stops the
                    // loop.
                    val line = readLine(input).trim()
                    if (line.isEmpty()) {
                        break
                    }

                    // Lines without a colon are logged and skipped; a repeated header name keeps
                    // only its last value, and keys keep the client's case.
                    var pos: Int = line.indexOf(':')
                    if (pos == -1) {
                        if (Helpers.isLogEnabled()) {
                            Helpers.w("http-server", null, "wrong header: '$line'", null)
                        }
                        continue
                    }

                    val key = line.substring(0, pos).trim()
                    val value = line.substring(pos + 1).trim()
                    headers[key] = value

                    if (Helpers.isLogEnabled()) {
                        Helpers.d(
                            "http-server",
                            "$key => $value",
                        )
                    }
                }

                // Preflight requests get a fixed 200 reply with an empty body and never reach the
                // handlers; because of the early return, closing and the completion post happen
                // here.
                if (method == "OPTIONS") {
                    if (Helpers.isLogEnabled()) {
                        Helpers.w("http-server", null, "send 200 for options request", null)
                    }
                    output.write("HTTP/1.1 200 OK\r\n".toByteArray(charset))
                    output.write("Access-Control-Allow-Origin: *\r\n".toByteArray(charset))
                    output.write("Access-Control-Request-Method: POST\r\n".toByteArray(charset))
                    output.write("Access-Control-Allow-Headers: Content-Type\r\n".toByteArray(charset))
                    output.write("Content-Length: 0\r\n\r\n".toByteArray(charset))
                    Helpers.closeQuietly(input)
                    Helpers.closeQuietly(output)
                    Helpers.closeSocketQuietly(socket)
                    server0.executor.post(FunctionTask(server0::finishHandlerHttp))
                    return
                }


                var lengthValue: String? = null
                // Header keys keep the client's case, so Content-Length is looked up
                // case-insensitively.
                for ((key, value) in headers) {
                    if (key.equals("Content-Length", ignoreCase = true)) {
                        lengthValue = value
                        break
                    }
                }

                // A missing length means no body; a non-numeric one falls back to 200 bytes.
                val requestLength: Int = if (lengthValue == null) {
                    0
                } else {
                    lengthValue.toIntOrNull() ?: 200
                }
                // The initial capacity is clamped to 0..2 MiB, so a huge or negative declared
                // length cannot preallocate beyond that.
                val byteStream = ByteArrayOutputStream(requestLength.coerceIn(0, 1024 * 1024 * 2))

                val buffer = ByteArray(4096)
                if ("POST" == method) {
                    if (Helpers.isLogEnabled()) {
                        Helpers.d(
                            "http-server",
                            "========= Start read content[$requestLength bytes] =========",
                        )
                    }

                    var totalReadLength = 0
                    while (true) {
                        // Each read asks for at most the bytes still declared; with Content-Length
                        // 0 the request size is 0, read returns 0 and the length check below ends
                        // the loop.
                        val readLength = input.read(buffer, 0, min(buffer.size, requestLength - totalReadLength))
                        if (readLength == -1) {
                            break
                        }
                        totalReadLength += readLength
                        byteStream.write(buffer, 0, readLength)
                        if (totalReadLength >= requestLength) {
                            break
                        }
                        // The size limit is checked only while the declared length is not yet
                        // reached: for Content-Length 5000000 the loop reads 4096-byte chunks
                        // until more than 2097152 bytes are buffered, then throws, and the outer
                        // catch turns that into a 500 reply.
                        if (byteStream.size() > 1024 * 1024 * 2) {
                            throw IllegalArgumentException("Content too big: " + byteStream.size())
                        }
                    }

                    // toString() decodes with the platform default charset; here the body is only
                    // logged line by line.
                    val content = byteStream.toString()
                    val lines = content.split('\n')
                    for (resultLine in lines) {
                        if (Helpers.isLogEnabled()) {
                            Helpers.d(
                                "http-server",
                                "$resultLine",
                            )
                        }
                    }

                }


                var httpResponse: HttpResponse? = null
                var errorResponse: HttpErrorResponse? = null

                try {
                    // The client IP comes from the connected socket's remote address; for any
                    // method other than POST nothing was read, so the request carries an empty
                    // body.
                    val ip = (socket.remoteSocketAddress as InetSocketAddress).address.hostAddress
                    val content = byteStream.toString()
                    val request = HttpRequest(method, url, ip, headers, content)
                    // Only the first registered handler is consulted; with no handlers
                    // httpResponse stays null.
                    for (handler in server0.requestHandlers) {
                        httpResponse = handler.handle(request)
                        break
                    }
                } catch (e: HttpErrorResponse) {
                    errorResponse = e
                }

                // A null response with no HttpErrorResponse thrown becomes the "Unhandled request"
                // error with code 0.
                if (httpResponse == null) {
                    sendErrorResponse(socket, errorResponse ?: HttpErrorResponse(0, method, "Unhandled request"))
                } else {
                    val responseStream: InputStream? = httpResponse.body
                    try {
                        // The status line pairs the handler's status with the reason text OK;
                        // handler headers come first, then the fixed Content-Type, CORS and
                        // Content-Length headers and the blank line.
                        output.write(("HTTP/1.1 " + httpResponse.status + " OK\r\n").toByteArray(charset))

                        val sizeHeader = httpResponse.headers.entries.iterator()
                        while (sizeHeader.hasNext()) {
                            val (key, value) = sizeHeader.next()
                            output.write("$key: $value\r\n".toByteArray(charset))
                        }

                        output.write(("Content-Type: " + httpResponse.contentType + "\r\n").toByteArray(charset))
                        output.write("Access-Control-Allow-Origin: *\r\n".toByteArray(charset))
                        output.write("Access-Control-Request-Method: POST\r\n".toByteArray(charset))
                        output.write(("Content-Length: " + httpResponse.contentLength + "\r\n\r\n").toByteArray(charset))
                        output.flush()

                        if (responseStream != null) {
                            if (Helpers.isLogEnabled()) {
                                Helpers.d(
                                    "http-server",
                                    "========= Start write content[${httpResponse.contentLength} bytes] =========",
                                )
                            }

                            // The copy stops after contentLength bytes or at end of stream,
                            // whichever comes first, reusing the 4096-byte buffer; a contentLength
                            // of 10000 is written as 4096, 4096 and 1808 bytes.
                            var left = httpResponse.contentLength.toInt()
                            while (left > 0) {
                                val readLen = responseStream.read(buffer, 0, min(buffer.size, left))
                                if (readLen == -1) {
                                    break
                                }
                                output.write(buffer, 0, readLen)
                                left -= readLen
                            }
                        }

                        output.flush()
                    } catch (e: HttpErrorResponse) {
                        sendErrorResponse(socket, e)
                    } finally {
                        // The body stream is closed whether writing succeeds or fails.
                        responseStream?.close()
                    }
                }
            } catch (e: Throwable) {
                // Any other failure, including parse errors and the size limit, is printed and
                // answered with a plain-text 500 error; if sending that fails too, the streams and
                // socket are closed and the error is rethrown, so the completion post below does
                // not happen.
                try {
                    e.printStackTrace()
                    sendErrorResponse(socket, HttpErrorResponse(500, "", e.message ?: ""))
                } catch (e1: Throwable) {
                    Helpers.closeQuietly(input)
                    Helpers.closeQuietly(output)
                    Helpers.closeSocketQuietly(socket)
                    throw e1
                }
            }

            // Sockets already closed by sendErrorResponse are closed again quietly before
            // finishHandlerHttp is posted.
            Helpers.closeQuietly(input)
            Helpers.closeQuietly(output)
            Helpers.closeSocketQuietly(socket)
            server0.executor.post(FunctionTask(server0::finishHandlerHttp))
        }


        /**
         * Writes one error reply and then closes the socket; any failure while writing is
         * swallowed.
         */
        fun sendErrorResponse(socket: Socket,
                              e: HttpErrorResponse) {
            // Use Success+error and response json body
            var output: OutputStream? = null
            val charset = Charsets.UTF_8
            try {
                // JSON errors go out with status 200 and carry the method, the fixed rst value
                // "error", the numeric code and the message in the body.
                if (e.isJson) {
                    val response = "{\"method\":\"${e.method}" +
                            "\", \"rst\":\"error\", " +
                            "\"code\":${e.code}, " +
                            "\"msg\":\"" + e.message + "\"}"
                    output = socket.getOutputStream()
                    output.write("HTTP/1.1 200 OK\r\n".toByteArray(charset))
                    output.write("Content-Type: application/json;charset=UTF-8\r\n".toByteArray(charset))
                    val responseByteArray = response.toByteArray(charset)
                    // Content-Length counts encoded UTF-8 bytes, not characters, so each é in the
                    // message adds two; the HTML branch below does the same.
                    output.write(("Content-Length: " + responseByteArray.size + "\r\n\r\n").toByteArray(charset))
                    output.write(responseByteArray)
                } else {
                    output = socket.getOutputStream()
                    // Non-JSON errors use the code as the HTTP status and the method field as the
                    // reason phrase, with the message as a text/html body.
                    output.write(("HTTP/1.1 " + e.code + " " + e.method + "\r\n").toByteArray(charset))
                    output.write("Content-Type: text/html\r\n".toByteArray(charset))
                    val responseByteArray = e.message.toByteArray(charset)
                    output.write(("Content-Length: " + responseByteArray.size + "\r\n\r\n").toByteArray(charset))
                    output.write(responseByteArray)
                }
            } catch (e: Throwable) {
                // Ignore
            }

            Helpers.closeQuietly(output)
            Helpers.closeSocketQuietly(socket)
        }

    }

    /**
     * Non-null from the first start() until stop(), which makes repeated start() calls return at
     * once.
     */
    private var serverSetup: HttpServer? = null
    var handlerThread: MessageLoop? = null
    val fallbackTimeout = MessageLoop.create("fallback-timeout")
    /**
     * Completion of each handled connection is posted here as finishHandlerHttp.
     */
    private val executor = AppGlobals.mainScope


    var pendingCount = 0
    val queue = LinkedList<Any>()
    /**
     * Replaced rather than mutated when a handler is added, so a loop over the previous list in
     * handleRequest is not disturbed.
     */
    private var requestHandlers = ArrayList<RequestHandler>()
    private val listener = MultiDispatcher(13, this)

    /**
     * Duplicates, judged by contains and therefore equals, are ignored.
     */
    fun addRequestHandler(handler: RequestHandler) {
        if (requestHandlers.contains(handler)) {
            return
        }
        val newList = ArrayList(requestHandlers)
        newList.add(handler)
        requestHandlers = newList
    }

    fun start() {
        if (serverSetup != null) {
            return
        }

        val server = HttpServer()
        server.checkOnLoop()
        // State 1 is treated as not set up: only then are the dispatcher, port and a fresh token
        // assigned and the accept loop posted, after which the state becomes 2; either way
        // serverSetup is recorded below.
        if (server.state != 1) {
            if (Helpers.isLogEnabled()) {
                Helpers.w(server.logTag, null, "${server.threadName}~ setup already setup on port[${server.port}]", null)
            }
        } else {
            if (Helpers.isLogEnabled()) {
                Helpers.i(server.logTag, null, "${server.threadName}~ setup, port: $port", null)
            }
            server.handlerHolder = listener
            server.port = port
            server.token = Any()
            val socketThread = MessageLoop.create(server.threadName)
            server.scheduler = socketThread
            // The server socket is opened on its own loop
            socketThread.post(BoundFunction(CallbackAdapter(2, server, HttpServer::class.java, "acceptLoop", "acceptLoop(Ljava/lang/Object;I)V", 0, 0), server.token, port, 1))
            server.setState(2)
        }
        serverSetup = server

        // A new single handler loop is created on each start and quit again by stop.
        val thread = MessageLoop(ThreadPump("handler", 1))
        handlerThread = thread
    }

    /**
     * Parts that are not set up are skipped; both serverSetup and handlerThread are cleared, so a
     * later start() builds them anew.
     */
    fun stop() {
        if (serverSetup != null) {
            val server = serverSetup!!
            server.checkOnLoop()
            // Teardown runs only when the server has left state 1; it replaces the token so it no
            // longer matches the one posted with the accept loop, cancels any retry task, quits
            // the socket loop and closes the listening socket before going back to state 1.
            if (server.state != 1) {
                if (Helpers.isLogEnabled()) {
                    Helpers.i(server.logTag, null, "${server.threadName}~ teardown", null)
                }
                server.token = Any()
                server.port = -1
                val task = server.retryTask
                if (task != null) {
                    task.cancel()
                    server.retryTask = null
                }
                val socketThread = server.scheduler
                if (socketThread != null) {
                    socketThread.quitLoop()
                    server.scheduler = null
                }
                val serverSocket = server.serverSocket
                if (serverSocket != null) {
                    try {
                        // A close failure is ignored; the reference is cleared regardless.
                        serverSocket.close()
                    } catch (e: IOException) {
                    }
                }
                server.serverSocket = null
                server.setState(1)
            }
            serverSetup = null
        }

        if (handlerThread != null) {
            val thread = handlerThread!!
            // Only one quit task is ever posted to the handler loop
            val quitTask = synchronized(thread) {
                if (thread.quitTask != null) {
                    null
                } else {
                    DispatchTask(0, thread).also { thread.quitTask = it }
                }
            }
            if (quitTask != null) {
                thread.post(quitTask)
            }
            handlerThread = null
        }
    }

    // Runs on the executor once a connection has been handled: frees its slot and admits a queued
    // client (TaskInvoker kind 2)
    private fun finishHandlerHttp() {
        app.downloader.tasks.TaskInvoker(0, this, HttpServer2::class.java, "finishHandlerHttp", "finishHandlerHttp()V", 0, 2).invoke()
    }


}
