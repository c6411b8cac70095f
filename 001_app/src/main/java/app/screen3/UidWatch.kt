package app.screen3

/**
 * Work to run when a screen callback of an app (by uid) dies, e.g. PackageDamageChecker rechecks
 * when its display app goes away. ScreenCallbackList reports the deaths.
 */
class UidWatch {
    private val watchers = HashMap<Int, ArrayList<Runnable>>()

    @Synchronized
    fun register(uid: Int, task: Runnable) {
        watchers.getOrPut(uid) { ArrayList() }.add(task)
    }

    @Synchronized
    fun unregister(uid: Int, task: Runnable) {
        watchers[uid]?.remove(task)
    }

    fun onDied(uid: Int) {
        val tasks = synchronized(this) { watchers[uid]?.let { ArrayList(it) } } ?: return
        for (t in tasks) t.run()
    }
}
