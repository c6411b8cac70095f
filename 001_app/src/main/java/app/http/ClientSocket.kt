/*
 * Pairs a connected Socket with an optional FunctionArgTask handler, settable after construction.
 */
package app.http

import app.job.FunctionArgTask
import java.net.Socket

internal class ClientSocket(host: String, val socket: Socket) {
    var handler: FunctionArgTask? = null
}
