package lexer

import android.content.Context
import android.net.wifi.WifiManager
import app.runtime.AppGlobals
import app.shell.RunContext
import java.util.concurrent.Callable

/**
 * Two jobs under one class, told apart by kind.
 *
 * Kind 11 is a value cache shared between threads: set stores a value and wakes every waiter,
 * invalidate drops it, peek and get read it without waiting, await waits up to a timeout for a
 * value, and await with a fetcher loads a missing value once while other callers wait for that
 * same load. cacheNull says whether a fetched null is kept (false: the next caller fetches again).
 *
 * The (owner, context) form is the wifi scan listener: it is given to the wifi service through
 * callback, and prints the scan results to the shell context when they arrive.
 */
class MuxerHolder : WifiManager.ScanResultsCallback {
    val kind: Int
    val cacheNull: Boolean
    val owner: Any?
    val context: Any?

    private val lock = Object()
    private var value: Any? = null
    private var hasValue = false
    private var fetching = false

    constructor(kind: Int, cacheNull: Boolean) : super() {
        this.kind = kind
        this.cacheNull = cacheNull
        this.owner = null
        this.context = null
    }

    constructor(owner: Any?, context: Any?) : super() {
        this.kind = 0
        this.cacheNull = false
        this.owner = owner
        this.context = context
    }

    // ---- kind 11: the value cache

    fun peek(): Any? = synchronized(lock) { value }

    fun get(): Any? = peek()

    fun get(timeout: Long): Any? = await(timeout)

    fun set(newValue: Any?) {
        synchronized(lock) {
            value = newValue
            hasValue = newValue != null || cacheNull
            lock.notifyAll()
        }
    }

    fun invalidate() {
        synchronized(lock) {
            value = null
            hasValue = false
        }
    }

    /** Waits up to timeout ms (0: no wait) for a value; null when none came. */
    fun await(timeout: Long): Any? {
        val deadline = System.currentTimeMillis() + timeout
        synchronized(lock) {
            while (!hasValue) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                lock.wait(left)
            }
            return value
        }
    }

    /**
     * Returns the cached value, or loads it with fetcher. Only one caller loads at a time; the
     * others wait up to timeout ms for that load and then try themselves. A failed load throws to
     * the caller that ran it.
     */
    fun await(timeout: Long, fetcher: Callable<*>): Any? {
        val deadline = System.currentTimeMillis() + timeout
        synchronized(lock) {
            while (!hasValue && fetching) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                lock.wait(left)
            }
            if (hasValue) return value
            fetching = true
        }
        var loaded: Any? = null
        try {
            loaded = fetcher.call()
            return loaded
        } finally {
            synchronized(lock) {
                fetching = false
                if (loaded != null || cacheNull) {
                    value = loaded
                    hasValue = true
                }
                lock.notifyAll()
            }
        }
    }

    // ---- the wifi scan listener

    /**
     * The binder the wifi module calls back (an adb.ScanCallbackImpl, made on first use), which
     * hands the results on to this listener.
     */
    val callback: Any? by lazy { adb.ScanCallbackImpl() }

    override fun onScanResultsAvailable() {
        val out = context as? RunContext ?: return
        val wifi = AppGlobals.appCxt.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val results = try {
            wifi.scanResults
        } catch (e: SecurityException) {
            out.info("scan results not readable: $e")
            return
        }
        out.info("scan results: ${results.size}")
        for (r in results) {
            out.info("  ${r.SSID} ${r.BSSID} level:${r.level} freq:${r.frequency} ${r.capabilities}")
        }
    }

    override fun toString(): String = "MuxerHolder-$kind"
}
