package app.runtime

import actions.ActionReceiver
import android.content.Context
import app.job.MessageLoop
import app.pkg2.ListenerList

object AppGlobals {
    /**
     * Must be assigned before the package name or debuggable lazies are first read, or lateinit
     * throws.
     */
    lateinit var appCxt: Context
    val mainScope = lazy(ConfigSupplier.mainLooperSource)
    val fileScope = lazy(ConfigSupplier.fileSource)
    val dbScope = lazy(ConfigSupplier.dbSource)
    val bgScope = lazy(ConfigSupplier.bgSource)
    val sharedLock = ListenerList()
    val sharedQueue = ActionReceiver<Any?>(1)
    val apiScope = lazy(ConfigSupplier.apiSource)
    val packageName = lazy(ConfigSupplier.packageNameSource)
    val debuggable = lazy(ConfigSupplier.debuggableSource)

    /**
     * These casts rely on each lazy's supplier index producing exactly this type.
     */
    val apiLoop: MessageLoop
        get() = apiScope.value as MessageLoop

    val bgLoop: MessageLoop
        get() = bgScope.value as MessageLoop

    val dbLoop: MessageLoop
        get() = dbScope.value as MessageLoop

    val mainLoop: MessageLoop
        get() = mainScope.value as MessageLoop

    val appPackageName: String
        get() = packageName.value as String

    val isDebuggable: Boolean
        get() = debuggable.value as Boolean
}
