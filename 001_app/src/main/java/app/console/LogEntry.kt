package app.console

class LogEntry(log: String) {

    val message : String

    val time : Long

    /**
     * time is set when the entry is built, in milliseconds since the epoch.
     */
    init {
        message = log
        time = System.currentTimeMillis()
    }
}
