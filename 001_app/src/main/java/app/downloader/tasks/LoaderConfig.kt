package app.downloader.tasks

import app.job.CancellableTask
import app.job.MessageLoop
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Where a DownloadManager saves files and the name of its database and download thread. The
 * download loop is made on first use and quit by networkLoopUseless once the manager stayed idle.
 */
class LoaderConfig(@JvmField val downloadTo: File, @JvmField val name: String) {
    @JvmField var loop: MessageLoop? = null
    @JvmField var idleTask: CancellableTask? = null

    val threadName: String
        get() = name

    /** The name of the manager's resource database. */
    val dbName: String
        get() = name

    val httpClient: Lazy<OkHttpClient> = lazy {
        OkHttpClient.Builder()
            .connectTimeout(20000L, TimeUnit.MILLISECONDS)
            .readTimeout(20000L, TimeUnit.MILLISECONDS)
            .writeTimeout(20000L, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Quits the download loop; the next download makes a new one.
     */
    fun networkLoopUseless() {
        synchronized(this) {
            idleTask = null
            loop?.quitLoop()
            loop = null
        }
    }

    override fun toString(): String = "LoaderConfig(downloadTo=$downloadTo, name=$name)"
}
