/*
 * Keeps a binding to another package's service and reports its connection state. register enlists
 * a package listener and calls connect, which checks that the package is installed and, when a
 * signature is given, signed by exactly that one certificate, then binds and posts a 5 s timeout.
 * setState records the state under the object's lock and notifies onStateChanged and the listeners
 * on the main thread; onBinderDied clears the binder and reconnects while still registered.
 */
package app.pkg2

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.ConditionVariable
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.os.UserHandle
import app.binding.LambdaBinding
import app.binding.ParcelDecoder
import app.init.InitData
import app.job.MessageLoop
import app.runtime.AppGlobals
import app.util.StringFormat
import app.verify.IndexedValue
import ashy.earl.common.util.ListenerList
import java.lang.reflect.Method
import util.BindCallback

abstract class ServiceConnector {
    @JvmField val listeners: ListenerList<EventListener?> = ListenerList()
    var binder: IInterface? = null
    @Volatile
    @JvmField
    var registered: Boolean = false
    @JvmField
    val logTag: String?
    @JvmField
    val logPrefix: String?
    val serviceIntent: Intent
    val signature: Signature?
    @JvmField
    var state: Int = 1
    /**
     * Milliseconds awaitBinder may block; register sets it to -1.
     */
    var bindTimeout: Long = 5000L
    @JvmField
    var retryTask: LambdaBinding? = null
    /**
     * awaitBinder waits on this; ConditionVariable.block returns once the condition is opened or
     * the timeout passes.
     */
    val connectLock: ConditionVariable = ConditionVariable()
    var quiet: Boolean = false
    /**
     * True only while a bind has succeeded and not been undone by unbindIfBound.
     */
    var bound: Boolean = false
    val receiverCallback: IndexedValue = IndexedValue(3, this)
    /**
     * Passed as the ServiceConnection for every bind and unbind, so unbindService matches the
     * earlier bind.
     */
    val bindCallback: BindCallback = BindCallback(4, this)
    val packageName: String?
    val deathRecipient: BinderDeathListener = BinderDeathListener(this)
    @JvmField
    val scheduler: MessageLoop = AppGlobals.getMainScope()

    companion object {
        @JvmField
        val didConnectServiceTimeout = TaskAction(ServiceConnector::class.java, "didConnectServiceTimeout", 0)

        @JvmStatic
        fun stateName(connectorState: Int): String? {
            // Values outside 1 to 7 come back as the number with an unknow- prefix.
            when (connectorState) {
                1 -> return "disconnected"
                2 -> return "connecting"
                3 -> return "connected"
                4 -> return "server-not-install"
                5 -> return "server-disabled"
                6 -> return "server-cant-bind"
                7 -> return "signature-error"
                else -> return StringFormat.prefixed(connectorState, "unknow-")
            }
        }

        @JvmStatic
        fun onBinderDied(connector: ServiceConnector?) {
            connector!!.cancelTimeout()
            // The returns inside this inline synchronized block leave onBinderDied itself, so
            // setState(1) and reconnectIfNeeded run only when the binder was actually dropped.
            synchronized(connector, {
                val binder = connector.binder
                if (binder == null) return
                // A connect in progress owns the state, and a binder that still answers
                // isBinderAlive is kept, so a late or stale death notice changes nothing.
                if (connector.state == 2) return
                if (binder.asBinder().isBinderAlive) return
                connector.binder = null
                connector.onConnectionReset()
                connector.onDisconnected()
            })
            connector.setState(1)
            connector.reconnectIfNeeded()
        }

        @JvmStatic
        fun invokeNoArgMethod(`object`: Any?, name: String?): Any? {
            // getDeclaredMethod searches only the object's runtime class, not superclasses, and
            // setAccessible lets non-public methods be called.
            var method: Method = `object`!!.javaClass.getDeclaredMethod(name)
            method.setAccessible(true)
            return method.invoke(`object`)
        }
    }

    open fun onConnectionReset() {
    }

    constructor(packageName: String?, className: String?, logTag: String?, logPrefix: String?, signature: Signature?) {
        this.packageName = packageName
        this.logTag = logTag
        this.logPrefix = logPrefix
        serviceIntent = Intent().setClassName(packageName!!, className!!)
        this.signature = signature
    }

    constructor(packageName: String?, className: String?, logTag: String?) : this(packageName, className, logTag, "", null)

    fun register(context: Context?) {
        synchronized(this, {
            // A second register returns from the whole method here, so connect runs only on the
            // first.
            if (registered) return
            registered = true
            bindTimeout = -1L
            var applicationContext = context!!.getApplicationContext()
            AppGlobals.setAppContext(applicationContext)
            PackageMonitor.getInstance(context).addListener(receiverCallback)
        })
        connect()
    }

    fun reconnectIfNeeded() {
        synchronized(this, {
            if (!registered) return
            val currentState = state
            // Connected or connecting states already have a binding under way, so the return skips
            // connect.
            if (currentState == 3 || currentState == 2) return
        })
        connect()
    }

    @Synchronized
    fun unregister() {
        if (!registered) {
            return
        }
        this.registered = false
        val packageMonitor = PackageMonitor.getInstance(AppGlobals.getAppContext())
        packageMonitor.listeners.remove(receiverCallback)
        packageMonitor.updateReceiver()
        // Unbinding and cancelling the timeout happen even when the state is already 1; only the
        // binder cleanup is skipped then.
        unbindIfBound()
        cancelTimeout()
        if (state == 1) {
            return
        }
        setState(1)
        val binder = this.binder
        if (binder != null) {
            // unlinkToDeath errors are swallowed so the binder reference is cleared regardless.
            try {
                binder.asBinder().unlinkToDeath(deathRecipient, 0)
            } catch (ignore: Throwable) {
            }
            this.binder = null
        }
    }

    fun connect() {
        // Flags 0 only test that the package exists; a missing package ends in state 4 without
        // touching the lock.
        if (getPackageInfo(0) == null) {
            setState(4)
            return
        }
        if (signature != null) {
            val pkgInfo = getPackageInfo(PackageManager.GET_SIGNATURES)
            if (pkgInfo == null) {
                setState(7)
                return
            }
            var signatures = pkgInfo.signatures
            // Exactly one signing certificate is accepted; packages with several signers, or none,
            // end in state 7 even when one of them matches.
            if (signatures == null || signatures.size != 1 || !signature.equals(signatures[0])) {
                setState(7)
                return
            }
        }
        synchronized(this, {
            // Only one connect runs at a time: a second caller sees state 2 and leaves; the old
            // timeout task is cancelled before a new one is posted for 5000 ms.
            if (state == 2) return
            setState(2)
            retryTask?.cancel()
            retryTask = LambdaBinding(didConnectServiceTimeout, this)
            scheduler.postDelayed(retryTask!!, 5000L)
        })
        // Any earlier binding is released first so bindCallback is not left bound twice.
        unbindIfBound()
        var bound = false
        // Reflection errors and bind exceptions all count as a failed bind.
        try {
            bound = bindToService()
        } catch (ignore: Throwable) {
        }
        synchronized(this, {
            this.bound = bound
        })
        if (!bound) {
            cancelTimeout()
            var newState: Int
            try {
                // A failed bind of an installed but disabled app becomes state 5; any other
                // failure, including the package vanishing meanwhile, becomes 6.
                var disabled: Boolean = !AppGlobals.getAppContext().packageManager.getApplicationInfo(packageName!!, 0).enabled
                newState = if (disabled) 5 else 6
            } catch (ignore: PackageManager.NameNotFoundException) {
                newState = 6
            }
            setState(newState)
        }
    }

    fun setState(newState: Int) {
        synchronized(this, {
            // Repeated states are ignored, so listeners are not told twice about the same state;
            // the notification runs outside the lock.
            if (state == newState) return
            if (!quiet && ParcelDecoder.hasLogger()) ParcelDecoder.logWarning(logTag, null, "%s~ state changed: %s -> %s", arrayOf(logPrefix, stateName(state), stateName(newState)))
            state = newState
        })
        notifyStateListeners(newState)
    }

    @Synchronized
    fun getState(): Int {
        return state
    }

    fun notifyStateListeners(newState: Int) {
        // Calls from other threads notify nobody here; on the main thread the state is rechecked,
        // so a notice for 2 is dropped if the state has already moved to 3.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            synchronized(this, {
                if (newState != state) return
            })
            onStateChanged(newState)
            for (listener in StringFormat.iterate(listeners, listeners)) {
                (listener as EventListener).onChanged(newState)
            }
        }
    }

    abstract fun onStateChanged(newState: Int)

    abstract fun onDisconnected()

    @Throws(RemoteException::class)
    abstract fun asInterface2(binder: IBinder?): IInterface?

    fun getPackageInfo(packageInfoFlags: Int): PackageInfo? {
        try {
            return AppGlobals.getAppContext().getPackageManager().getPackageInfo(packageName!!, packageInfoFlags)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
    }

    @Synchronized
    fun addListener(event: EventListener?) {
        listeners.add(event)
    }

    fun unbindIfBound() {
        synchronized(this, {
            if (!bound) return
            AppGlobals.getAppContext().unbindService(bindCallback)
            bound = false
        })
    }

    fun awaitBinder(): IInterface? {
        // bindTimeout is read before the lock; with the default 5000 a caller without a binder
        // waits up to 5 s, and after register (-1) it returns at once.
        var timeout = bindTimeout
        synchronized(this, {
            if (binder != null) return binder
        })
        if (timeout > 0L) connectLock.block(timeout)
        return synchronized(this, { binder })
    }

    @Synchronized
    fun cancelTimeout() {
        val retryTask = this.retryTask
        if (retryTask == null) return
        retryTask.cancel()
        this.retryTask = null
    }

    fun bindToService(): Boolean {
        val intType = Int::class.javaPrimitiveType
        var context: Context = AppGlobals.getAppContext()
        var timeout: Long = bindTimeout
        var serviceintent: Intent = serviceIntent
        var service: BindCallback = bindCallback
        // After register bindTimeout is negative and the public bindService is used; the
        // reflective paths below run only while it is non-negative, as it is before register.
        if (timeout < 0L) return context.bindService(serviceintent, service, 1)
        // Only one wrapper layer is removed, since the reflective lookups below need the base
        // context's own class.
        if (context is ContextWrapper) {
            context = context.getBaseContext()
        }
        val sdk = Build.VERSION.SDK_INT
        if (sdk < 25) {
            // Binds through the hidden ActivityManagerNative API.
            val packageInfoField = context.javaClass.getDeclaredField("mPackageInfo")
            packageInfoField.setAccessible(true)
            val loadedApk = packageInfoField.get(context)
            val mainThreadField = context.javaClass.getDeclaredField("mMainThread")
            mainThreadField.setAccessible(true)
            val mainThread = mainThreadField.get(context)
            val handler = invokeNoArgMethod(mainThread, "getHandler") as Handler
            val getServiceDispatcher = loadedApk.javaClass.getDeclaredMethod("getServiceDispatcher",
                    ServiceConnection::class.java, Context::class.java, Handler::class.java, intType)
            var outerContext = invokeNoArgMethod(context, "getOuterContext") as Context
            // The dispatcher wraps bindCallback so the system can deliver connection events
            // through MainHandler.INSTANCE.
            var dispatcher: Any? = getServiceDispatcher.invoke(loadedApk, service, outerContext, MainHandler.INSTANCE, 0)
            var activityToken = invokeNoArgMethod(context, "getActivityToken") as IBinder
            invokeNoArgMethod(serviceintent, "prepareToLeaveProcess")
            var activityManager: Any? = Class.forName("android.app.ActivityManagerNative").getDeclaredMethod("getDefault").invoke(null)
            if (activityManager == null) return false
            val ctx = Class.forName("android.app.IApplicationThread")
            val conn = Class.forName("android.app.IServiceConnection")
            var applicationThread: Any? = invokeNoArgMethod(mainThread, "getApplicationThread")
            var resolveTypeIfNeeded: String? = serviceintent.resolveTypeIfNeeded(context.getContentResolver())
            val identifier = invokeNoArgMethod(Process.myUserHandle(), "getIdentifier") as Int
            val result: Int?
            if (sdk >= 23) {
                var callingPackage: String = context.getPackageName()
                result = activityManager.javaClass.getDeclaredMethod("bindService",
                        ctx, IBinder::class.java, Intent::class.java, String::class.java, conn,
                        intType, String::class.java, intType).invoke(activityManager,
                        applicationThread, activityToken, serviceintent, resolveTypeIfNeeded, dispatcher, 1,
                        callingPackage, identifier) as Int?
            } else {
                result = activityManager.javaClass.getDeclaredMethod("bindService",
                        ctx, IBinder::class.java, Intent::class.java, String::class.java, conn,
                        intType, intType).invoke(activityManager,
                        applicationThread, activityToken, serviceintent, resolveTypeIfNeeded, dispatcher, 1,
                        identifier) as Int?
            }
            if (result == null || result == 0) return false
        } else {
            // From API 29 the bind goes through InitData.bindCompat; API 25 to 28 call the hidden
            // bindServiceAsUser for the current user with MainHandler.INSTANCE.
            if (sdk >= 29) return InitData.bindCompat(context, serviceintent, service)
            val userHandle = UserHandle.getUserHandleForUid(Process.myUid())
            val bindResult = Context::class.java.getDeclaredMethod("bindServiceAsUser", Intent::class.java,
                    ServiceConnection::class.java, intType, Handler::class.java, UserHandle::class.java
            ).invoke(context, serviceintent, service, 1, MainHandler.INSTANCE, userHandle) as Boolean?
            if (bindResult == null || !bindResult) return false
        }
        return true
    }
}
