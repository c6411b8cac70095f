package app.console

import app.shell.LogSender

class ReplyWriter(private val sink: LogSender) {

    var prefix: String = ""

    var echo = false

    /**
     * Errors go to the sink's error level and everything else to info.
     */
    fun write(msg: String, isError: Boolean) {
        val fullMessage = msg
        if (isError) {
            sink.error(fullMessage)
        } else {
            sink.info(fullMessage)
        }
    }
}
