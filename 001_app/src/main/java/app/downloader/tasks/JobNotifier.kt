package app.downloader.tasks

/**
 * Tells the observers of all LoadJobs about a job's state; removed is true when the job left the
 * manager's queues.
 */
class JobNotifier(@JvmField val kind: Int) {
    private val observers = ArrayList<(Int, Boolean) -> Unit>()

    fun addObserver(observer: (Int, Boolean) -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: (Int, Boolean) -> Unit) {
        observers.remove(observer)
    }

    fun dispatch(status: Int, removed: Boolean) {
        for (observer in ArrayList(observers)) {
            observer(status, removed)
        }
    }
}
