/*
 * Holds process-wide state: the application context plus message loops, the package name and a
 * debug flag. Each of these values is built lazily by a ConfigSupplier on first read. The context
 * must be set, through app or setAppContext, before the package name or debug flag is first read,
 * because their suppliers read appCxt. The many getters and @JvmStatic functions are aliases onto
 * the same few lazy values, so a loop fetched by any name is the same instance.
 */
package app.runtime

import actions.ActionReceiver
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import app.binding.ParcelDecoder
import app.job.MessageLoop
import ashy.earl.common.util.ListenerList

object AppGlobals {
    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var appCxt: Context
    /**
     * Kotlin's lazy is synchronized by default, so each value is built once even when first read
     * from several threads. If a supplier throws, the next read tries again.
     */
    private val mainScopeLazy = lazy(ConfigSupplier.mainLooperSource)
    private val fileScopeLazy = lazy(ConfigSupplier.fileSource)
    private val dbScopeLazy = lazy(ConfigSupplier.dbSource)
    private val bgScopeLazy = lazy(ConfigSupplier.bgSource)
    val sharedLock = ListenerList<Any?>()
    val sharedQueue = ActionReceiver<Any?>(1)
    private val apiScopeLazy = lazy(ConfigSupplier.apiSource)
    private val packageNameLazy = lazy(ConfigSupplier.packageNameSource)
    private val debuggableLazy = lazy(ConfigSupplier.debuggableSource)

    val apiLoop: MessageLoop
        get() = apiScopeLazy.value as MessageLoop

    val bgLoop: MessageLoop
        get() = bgScopeLazy.value as MessageLoop

    val dbLoop: MessageLoop
        get() = dbScopeLazy.value as MessageLoop

    @JvmStatic
    val mainLoop: MessageLoop
        get() = mainScopeLazy.value as MessageLoop

    val fileLoop: MessageLoop
        get() = fileScopeLazy.value as MessageLoop

    val appPackageName: String
        get() = packageNameLazy.value as String

    @get:JvmName("isDebuggableValue")
    val isDebuggable: Boolean
        get() = debuggableLazy.value as Boolean

    // The callers name the same globals in several ways; all of them end at the values above.

    /** This object itself, for callers that reach the globals through a shared instance. */
    val shared: AppGlobals
        get() = this

    /** The logging facade of the program (ParcelDecoder's companion). */
    @JvmField
    val logger = ParcelDecoder

    /** Setting the application also sets the application context. */
    var app: Application? = null
        set(value) {
            field = value
            // Setting null leaves appCxt as it was, and the application itself serves as context
            // when applicationContext is null.
            if (value != null) appCxt = value.applicationContext ?: value
        }

    @get:JvmName("appContextValue")
    val appContext: Context
        get() = appCxt

    @get:JvmName("contextValue")
    val context: Context
        get() = appCxt

    @get:JvmName("mainScopeValue")
    val mainScope: MessageLoop
        get() = mainLoop

    @get:JvmName("apiScopeValue")
    val apiScope: MessageLoop
        get() = apiLoop

    @get:JvmName("dbScopeValue")
    val dbScope: MessageLoop
        get() = dbLoop

    val ioLoop: MessageLoop
        get() = fileLoop

    @get:JvmName("packageNameValue")
    val packageName: String
        get() = appPackageName

    @get:JvmName("processNameValue")
    val processName: String
        get() = getProcessName()

    @JvmStatic
    fun getAppContext(): Context = appCxt

    @JvmStatic
    fun setAppContext(context: Context) {
        appCxt = context
    }

    @JvmStatic
    fun context(): Context = appCxt

    @JvmStatic
    fun getContext(): Context = appCxt

    @JvmStatic
    fun getMainScope(): MessageLoop = mainLoop

    @JvmStatic
    fun mainLoop(): MessageLoop = mainLoop

    @JvmStatic
    fun mainRunner(): MessageLoop = mainLoop

    @JvmStatic
    fun mainExecutor(): MessageLoop = mainLoop

    @JvmStatic
    fun getApiScope(): MessageLoop = apiLoop

    @JvmStatic
    fun getDbScope(): MessageLoop = dbLoop

    @JvmStatic
    fun getBgScope(): MessageLoop = bgLoop

    @JvmStatic
    fun getWorkScope(): MessageLoop = bgLoop

    /** Not the bg loop, whose network requests may wait on what the worker loads (the netcore's env). */
    @JvmStatic
    fun workerLoop(): MessageLoop = fileLoop

    @JvmStatic
    fun getWorkerLoop(): MessageLoop = fileLoop

    @JvmStatic
    fun getWorkLoop(): MessageLoop = bgLoop

    @JvmStatic
    fun workRunner(): MessageLoop = bgLoop

    @JvmStatic
    fun backgroundLoop(): MessageLoop = bgLoop

    @JvmStatic
    fun getJobLoop(): MessageLoop = bgLoop

    @JvmStatic
    fun ioExecutor(): MessageLoop = fileLoop

    @JvmStatic
    fun ioLoop(): MessageLoop = fileLoop

    @JvmStatic
    fun workLoop(): MessageLoop = bgLoop

    @JvmStatic
    fun getPackageName(): String = appPackageName

    @JvmStatic
    fun packageName(): String = appPackageName

    /**
     * Falls back to the package name when the platform returns null.
     */
    @JvmStatic
    fun getProcessName(): String = Application.getProcessName() ?: appPackageName

    @JvmStatic
    fun processName(): String = getProcessName()

    @JvmStatic
    fun isDebuggable(): Boolean = isDebuggable

    @JvmStatic
    fun isDebug(): Boolean = isDebuggable

    /**
     * Needs appCxt to be set, and a null system service makes the cast throw.
     */
    @JvmStatic
    fun getConnectivityManager(): ConnectivityManager =
        appCxt.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Fails at once when the application context was never set, and creates the main loop so
     * later loop lookups from other threads find it.
     */
    @JvmStatic
    fun ensureInit() {
        appCxt
        mainLoop
    }
}
