package remote

/** Starts once and tells its handlers. */
class RemoteWatcher private constructor() {
    var started = false
        private set

    fun start() {
        if (started) return
        started = true
        for (h in ArrayList(handlers)) h.onStart(this)
    }

    companion object {
        @JvmField
        val instance = RemoteWatcher()

        @JvmField
        val handlers = ArrayList<RemoteHandler>()
    }
}
