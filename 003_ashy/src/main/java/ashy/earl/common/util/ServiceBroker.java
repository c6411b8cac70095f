/*
 * Manages a connection from this app to a service in a fixed server package. It checks that the
 * server is installed and signed as expected, binds, can wait for the connection, and rebinds when
 * the link drops. connectService starts the cycle and release ends it. In between, doConnect, the
 * connection and death callbacks and the timeout move mState through the STATE_ constants under
 * the object's lock. setState reports each change on the main thread, first to onStateChanged and
 * then to the listeners, and service() hands out the subclass's IInterface.
 */
package ashy.earl.common.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;

import app.base.AppGlobals;
import app.dispatch.Dispatcher;
import app.drawable.state.CancelableTask;
import app.drawable.state.TaskLoop;
import app.job.MessageLoop;
import app.looper.PostedTask;
import app.looper.TaskCounter;
import app.util.parcel.ParcelUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public abstract class ServiceBroker {
    /**
     * States 1 to 3 form the normal cycle; 4 to 7 record why doConnect stopped, and
     * reconnectIfNeeded retries from them as from disconnected.
     */
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_SERVIER_CANT_BIND = 6;
    public static final int STATE_SERVIER_DISABLED = 5;
    public static final int STATE_SERVIER_NOT_INSTALL = 4;
    public static final int STATE_SIGNATURE_ERROR = 7;
    /**
     * Delay in ms before the connect timeout task runs; also the default mBlockTimeout.
     */
    private static final long BIND_SERVICE_TIMEOUT = 5000;
    /**
     * Shared token for every broker's timeout task, set once in the static block.
     */
    private static final TaskCounter didConnectServiceTimeout;
    private final String mServicePkg = "com.dorsazo.server";
    protected final TaskLoop mMainLoop;
    private final ConditionVariable mConnectCondition;
    private final Intent mServiceIntent;
    private final ListenerList mListeners;
    private final String mLogTag = "api-broker";
    private final String mLogPrefix = "";
    private final ServiceConnection mConnection;
    private final ChangeListener mPackageListener;
    private final IBinder.DeathRecipient mDeathRecipient;
    private final Signature mCheckSignature;
    /**
     * Guarded by this: every read and write happens inside synchronized code.
     */
    private int mState = STATE_DISCONNECTED;
    /**
     * Wait limit for service() that also picks the bind path; connectService overwrites it, and -1
     * from the one-argument form means no waiting and a plain bindService.
     */
    private long mBlockTimeout = BIND_SERVICE_TIMEOUT;
    /**
     * When true, the binding is dropped as soon as the binder arrives, and the death link alone
     * detects loss.
     */
    private boolean mUnbindWhenConnect = false;
    private boolean mDisableLog = false;
    /**
     * True only while a bind call has succeeded and not been undone, so unbindIfBound never
     * unbinds twice.
     */
    private boolean mBindService;
    /**
     * Volatile because isConnectRequested and throwIfNotRequestConnectService read it without the
     * lock.
     */
    private volatile boolean mConnectRequested;
    /**
     * The subclass's wrapper for the current binder, set while connecting and cleared on death,
     * disconnect or release.
     */
    private IInterface mService;
    /**
     * Pending connect timeout, if any; cleared when it fires, when it is cancelled or when the
     * bind fails.
     */
    private CancelableTask mTimoutTask;

    static {
        // Builds the timeout token and counts it in TaskCounter.instanceCount under the
        // TaskCounter class lock.
        TimeoutToken token = new TimeoutToken();
        synchronized (TaskCounter.class) {
            TaskCounter.instanceCount++;
        }
        didConnectServiceTimeout = token;
    }

    /**
     * signature may be null, and then isServerSignatureOk accepts any server.
     */
    public ServiceBroker(Signature signature) {
        Dispatcher dispatcher = AppGlobals.mainDispatcher;
        // Each broker gets its own loop from the main dispatcher, and doConnect posts its timeout
        // there.
        this.mMainLoop = (TaskLoop) dispatcher.newDispatcher();
        // Starts closed, so service(timeout) waits until the first connection opens it.
        this.mConnectCondition = new ConditionVariable(false);
        this.mListeners = new ListenerList();
        this.mConnection = new BrokerServiceConnection(this);
        this.mPackageListener = new BrokerPackageListener(this);
        this.mDeathRecipient = new BrokerDeathRecipient(this);
        Intent intent = new Intent();
        // An explicit component, so the bind can only reach the server package.
        intent.setClassName(mServicePkg, "com.dorsazo.server.OpenService");
        mServiceIntent = intent;
        mCheckSignature = signature;
    }

    /**
     * A broker that is no longer connecting (connected, failed or released) only forgets the task.
     * Otherwise mState drops straight to disconnected without notifying anyone. If a connection is
     * still requested, reconnectIfNeeded then starts a fresh attempt, whose setState reports
     * connecting again.
     */
    public static void handleConnectTimeout(ServiceBroker broker) {
        synchronized (broker) {
            broker.mTimoutTask = null;
            if (broker.mState != STATE_CONNECTING) {
                return;
            }
            broker.mState = STATE_DISCONNECTED;
        }
        if (ParcelUtils.isLoggerSet()) {
            ParcelUtils.logDebug(broker.mLogTag, "%s~ didConnectServiceTimeout, may be reconnect...", broker.mLogPrefix);
        }
        broker.reconnectIfNeeded();
    }

    /**
     * Only STATE_CONNECTING accepts a binder, so one arriving after a timeout, failure or release
     * is ignored.
     */
    public static void handleServiceConnected(ServiceBroker broker, IBinder binder) {
        synchronized (broker) {
            if (broker.mState != STATE_CONNECTING) {
                return;
            }
            try {
                broker.mService = broker.onServiceConnectedLocked(binder);
                // If the remote process has already died, linkToDeath throws RemoteException, and
                // the catch resets the broker and tries again.
                binder.linkToDeath(broker.mDeathRecipient, 0);
                if (broker.mUnbindWhenConnect) {
                    broker.unbindIfBound();
                }
                // Wakes any thread waiting in service(timeout) or blockUntilConnected.
                broker.mConnectCondition.open();
            } catch (RemoteException e) {
                broker.mService = null;
                broker.mState = STATE_DISCONNECTED;
                broker.reconnectIfNeeded();
                return;
            }
        }
        // Runs outside the lock, then setState tells the main-thread observers.
        broker.cancelConnectTimeout();
        broker.setState(STATE_CONNECTED);
    }

    /**
     * Reached from both the disconnect callback and the death recipient, so one loss can arrive
     * twice; the second call finds mService null and stops.
     */
    public static void handleServiceDisconnected(ServiceBroker broker) {
        broker.cancelConnectTimeout();
        synchronized (broker) {
            IInterface iInterface = broker.mService;
            if (iInterface == null) {
                return;
            }
            if (broker.mState == STATE_CONNECTING) {
                return;
            }
            // A binder that still answers keeps the connection unchanged.
            if (iInterface.asBinder().isBinderAlive()) {
                return;
            }
            broker.mService = null;
            // Both subclass hooks run with the lock held, onServiceDiedBinderThread first.
            broker.onServiceDiedBinderThread();
            broker.onServiceDiedLocked();
        }
        broker.setState(STATE_DISCONNECTED);
        broker.reconnectIfNeeded();
    }

    /**
     * Looks only at methods declared by the receiver's runtime class itself, not inherited ones,
     * and lifts access checks before invoking.
     */
    public static Object invokeNoArgMethod(String methodName, Object receiver) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = receiver.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(receiver);
    }

    /**
     * Unknown codes come back as "unknow-" plus the number, for example 9 gives "unknow-9".
     */
    public static String stateToString(int state) {
        switch (state) {
            case STATE_DISCONNECTED:
                return "disconnected";
            case STATE_CONNECTING:
                return "connecting";
            case STATE_CONNECTED:
                return "connected";
            case STATE_SERVIER_NOT_INSTALL:
                return "server-not-install";
            case STATE_SERVIER_DISABLED:
                return "server-disabled";
            case STATE_SERVIER_CANT_BIND:
                return "server-cant-bind";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
            default:
                return "unknow-" + state;
        }
    }

    /**
     * Edits the list inside mListeners directly; null and duplicates are ignored.
     */
    public synchronized void addServiceListener(ServiceStateListener listener) {
        if (listener != null) {
            ArrayList listeners = this.mListeners.listeners;
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * True if a connection opened the condition within timeout ms, and true at once if it is
     * already open.
     */
    public boolean blockUntilConnected(long timeout) {
        return this.mConnectCondition.block(timeout);
    }

    /**
     * -1 disables waiting in service() and selects the plain bindService path; the binding is kept
     * after connecting.
     */
    public void connectService(Context ctx) {
        connectService(ctx, -1, false);
    }

    public void disableLog() {
        this.mDisableLog = true;
    }

    /**
     * Null when the server package is not installed.
     */
    public PackageInfo getServerInfo(int flags) {
        try {
            return AppGlobals.getAppContext().getPackageManager().getPackageInfo(mServicePkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public synchronized int getState() {
        return mState;
    }

    public boolean isConnectRequested() {
        return mConnectRequested;
    }

    /**
     * A package that is not installed counts as not disabled.
     */
    public boolean isServerDisabled() {
        try {
            ApplicationInfo appInfo = AppGlobals.getAppContext().getPackageManager().getApplicationInfo(mServicePkg, 0);
            return !appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isServerInstalled() {
        return getServerInfo(0) != null;
    }

    /**
     * Passes only when the server has exactly one signature and it equals mCheckSignature; a
     * server signed by two keys fails even if one matches.
     */
    public boolean isServerSignatureOk() {
        if (mCheckSignature == null) {
            return true;
        }
        PackageInfo serverInfo = getServerInfo(PackageManager.GET_SIGNATURES);
        if
        (
                (serverInfo != null) &&
                        ((serverInfo.signatures != null) && (serverInfo.signatures.length == 1)) &&
                        (mCheckSignature.equals(serverInfo.signatures[0]))
        ) {
            return true;
        }
        return false;
    }

    /**
     * Subclass hook called by handleServiceDisconnected under the lock, before
     * onServiceDiedLocked; empty here.
     */
    public void onServiceDiedBinderThread() {
    }

    /**
     * Undoes connectService: it stops package monitoring, unbinds, cancels the timeout and reports
     * disconnected. A call without a pending connectService, including a second release, does
     * nothing.
     */
    public void release() {
        synchronized (this) {
            if (!mConnectRequested) {
                return;
            }
            mConnectRequested = false;
            PackageMonitor monitor = PackageMonitor.getInstance(AppGlobals.getAppContext());
            if (mPackageListener != null) {
                ArrayList packageListeners = monitor.listeners.listeners;
                int index = packageListeners.indexOf(mPackageListener);
                if (index >= 0) {
                    packageListeners.remove(index);
                }
            }
            monitor.updateReceiver();
            unbindIfBound();
            cancelConnectTimeout();
            // Already disconnected: there is nothing to report, and mService is left as it is.
            if (mState == STATE_DISCONNECTED) {
                return;
            }
            setState(STATE_DISCONNECTED);
            if (mService != null) {
                try {
                    // Errors from unlinking are ignored so that release still clears mService.
                    mService.asBinder().unlinkToDeath(mDeathRecipient, 0);
                } catch (Throwable th) {
                }
                mService = null;
            }
        }
    }

    public synchronized void removeServiceListener(ServiceStateListener listener) {
        if (listener != null) {
            ArrayList listeners = this.mListeners.listeners;
            int index = listeners.indexOf(listener);
            if (index >= 0) {
                listeners.remove(index);
            }
        }
    }

    public IInterface service() {
        return service(mBlockTimeout);
    }

    /**
     * The message names the action, for example "bind" gives "bind before connect service!".
     */
    public void throwIfNotRequestConnectService(String action) {
        if (!mConnectRequested) {
            throw new IllegalAccessError("" + action + " before connect service!");
        }
    }

    /**
     * Called with the lock held while connecting; its result becomes mService.
     */
    public abstract IInterface onServiceConnectedLocked(IBinder binder);

    public abstract void onServiceDiedLocked();

    /**
     * Called on the main thread before the listeners, and only while the state is still current.
     */
    public abstract void onStateChanged(int state);

    public final void cancelConnectTimeout() {
        synchronized (this) {
            if (mTimoutTask == null) {
                return;
            }
            mTimoutTask.cancel();
            mTimoutTask = null;
        }
    }

    /**
     * Starts the bind and reports whether the system accepted it. A negative mBlockTimeout uses
     * ordinary bindService, whose callbacks are queued on the main thread. Every other path gives
     * the system InlineHandler.MAIN or DirectExecutor, so the callbacks run on the delivering
     * thread and can open mConnectCondition even while the main thread waits in service(timeout).
     * Reflection failures propagate to doConnect, which counts them as a failed bind.
     */
    public final boolean bindServiceInternal() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Field basePackageInfoField;
        Context ctx = AppGlobals.getAppContext();
        if (mBlockTimeout < 0) {
            return ctx.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // The fields read by reflection below belong to the base context, not to wrappers such as
        // the Application.
        if (ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        // Below API 25, bind through the hidden ActivityManagerNative API with an inline handler.
        if (Build.VERSION.SDK_INT < 25) {
            basePackageInfoField = ctx.getClass().getDeclaredField("mPackageInfo");
            basePackageInfoField.setAccessible(true);
            Object baseContext = basePackageInfoField.get(ctx);
            Field baseActivityMainThreadField = ctx.getClass().getDeclaredField("mMainThread");
            baseActivityMainThreadField.setAccessible(true);
            Handler sConnectionHandler = null;
            Object baseActivityMainThread = baseActivityMainThreadField.get(ctx);
            sConnectionHandler = (Handler) invokeNoArgMethod("getHandler", baseActivityMainThread);
            Class<?> loadedApkClass = baseContext.getClass();
            Method getServiceDispatcherMethod = loadedApkClass.getDeclaredMethod("getServiceDispatcher", ServiceConnection.class, Context.class, Handler.class, int.class);
            Context context = (Context) invokeNoArgMethod("getOuterContext", ctx);
            // Registers mConnection with a dispatcher that delivers through InlineHandler.MAIN
            // instead of the main thread's handler.
            Object sd = getServiceDispatcherMethod.invoke(baseContext, mConnection, context, InlineHandler.MAIN, 0);
            IBinder contextToken = (IBinder) invokeNoArgMethod("getActivityToken", ctx);
            invokeNoArgMethod("prepareToLeaveProcess", mServiceIntent);
            Integer res;
            Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
            Object amn = amnClass.getDeclaredMethod("getDefault").invoke(null);
            if (amn == null) {
                return false;
            }
            Class<?> atClass = Class.forName("android.app.IApplicationThread");
            Class<?> sdClass = Class.forName("android.app.IServiceConnection");
            Object at = invokeNoArgMethod("getApplicationThread", baseActivityMainThread);
            String contextResolvedType = mServiceIntent.resolveTypeIfNeeded(ctx.getContentResolver());
            int myUserId = (Integer) invokeNoArgMethod("getIdentifier", android.os.Process.myUserHandle());
            // API 23 and 24 take the calling package name as an extra argument; older versions use
            // the seven-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                String packageName = ctx.getPackageName();
                Method bindServiceMethod = amn.getClass().getDeclaredMethod("bindService", atClass, IBinder.class, Intent.class, String.class, sdClass, Integer.TYPE, String.class, Integer.TYPE);
                res = (Integer) bindServiceMethod.invoke(amn, at, contextToken, mServiceIntent, contextResolvedType, sd, Context.BIND_AUTO_CREATE, packageName, myUserId);
            } else {
                Method bindServiceMethod = amn.getClass().getDeclaredMethod("bindService", atClass, IBinder.class, Intent.class, String.class, sdClass, Integer.TYPE, Integer.TYPE);
                res = (Integer) bindServiceMethod.invoke(amn, at, contextToken, mServiceIntent, contextResolvedType, sd, Context.BIND_AUTO_CREATE, myUserId);
            }
            // Null or zero counts as failure; any other returned value counts as success.
            if (res == null || res.intValue() == 0) {
                return false;
            }
            return true;
        }
        // API 29 and later have a public Executor overload, used through BindHelper.
        if (Build.VERSION.SDK_INT >= 29) {
            return BindHelper.bindServiceCompat(ctx, mServiceIntent, mConnection);
        }
        // API 25 to 28 use the Handler overload of bindServiceAsUser, found by reflection, for the
        // user that owns this process's uid.
        int myUid = android.os.Process.myUid();
        UserHandle userHandle = UserHandle.getUserHandleForUid(myUid);
        Method bindServiceMethod = Context.class.getDeclaredMethod("bindServiceAsUser", Intent.class, ServiceConnection.class, int.class, Handler.class, UserHandle.class);
        Boolean res = (Boolean) bindServiceMethod.invoke(ctx, mServiceIntent, mConnection, Context.BIND_AUTO_CREATE, InlineHandler.MAIN, userHandle);
        if (res != null) {
            if (res.booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks install and then signature, and each failure ends in its own state with no bind.
     * Under the lock, a broker that is already connecting stops here, so concurrent calls start
     * only one bind. Otherwise it reports connecting and arms a new timeout, cancelling any older
     * one, and the bind itself runs outside the lock.
     */
    public final void doConnect() {
        if (!isServerInstalled()) {
            setState(STATE_SERVIER_NOT_INSTALL);
            return;
        }
        if (!isServerSignatureOk()) {
            setState(STATE_SIGNATURE_ERROR);
            return;
        }
        synchronized (this) {
            if (mState == STATE_CONNECTING) {
                return;
            }
            setState(STATE_CONNECTING);
            CancelableTask timoutTaskLocal = mTimoutTask;
            if (timoutTaskLocal != null) {
                timoutTaskLocal.cancel();
            }
            TaskCounter token = didConnectServiceTimeout;
            PostedTask task = new PostedTask(token, this);
            mTimoutTask = task;
            // A timeout: the task fires BIND_SERVICE_TIMEOUT ms later unless the connection
            // cancels it first (the main loop is a MessageLoop).
            ((MessageLoop) mMainLoop).postDelayed(task, BIND_SERVICE_TIMEOUT);
        }
        boolean bindSuc = false;
        try {
            // Any exception, reflection ones included, counts as a failed bind.
            bindSuc = bindServiceInternal();
        } catch (Throwable e) {
        }
        synchronized (this) {
            mBindService = bindSuc;
        }
        // A failed bind needs no timeout; the final state tells a disabled server from one that
        // could not be bound.
        if (!bindSuc) {
            cancelConnectTimeout();
            if (isServerDisabled()) {
                setState(STATE_SERVIER_DISABLED);
            } else {
                setState(STATE_SERVIER_CANT_BIND);
            }
        }
    }

    /**
     * Calls off the main thread return at once, so a state set on another thread updates mState
     * but notifies nobody. A state already replaced by a newer one is also skipped.
     */
    public final void notifyStateChanged(int currentState) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            return;
        }
        synchronized (this) {
            if (currentState != mState) {
                return;
            }
        }
        onStateChanged(currentState);
        // Iterates over a snapshot, so a listener may add or remove listeners during its callback
        // without disturbing this pass.
        SnapshotIterator iterator = new SnapshotIterator(mListeners);
        while (iterator.hasNext()) {
            ((ServiceStateListener) iterator.next()).onStateChanged(currentState);
        }
    }

    /**
     * Retries only while a connection is requested and none is live or pending, so states 1 and 4
     * to 7 lead to doConnect.
     */
    public final void reconnectIfNeeded() {
        synchronized (this) {
            if (!mConnectRequested) {
                return;
            }
            if (mState == STATE_CONNECTED || mState == STATE_CONNECTING) {
                return;
            }
        }
        doConnect();
    }

    /**
     * Equal states are dropped, so observers never see a repeat. Callers that already hold the
     * lock notify under it, since the lock is reentrant.
     */
    public final void setState(int state) {
        synchronized (this) {
            if (mState == state) {
                return;
            }
            if (!mDisableLog) {
                if (ParcelUtils.isLoggerSet()) {
                    ParcelUtils.logDebug(mLogTag, "%s~ state changed: %s -> %s", mLogPrefix, stateToString(mState), stateToString(state));
                }
            }
            mState = state;
        }
        notifyStateChanged(state);
    }

    public final void unbindIfBound() {
        synchronized (this) {
            if (!mBindService) {
                return;
            }
            AppGlobals.getAppContext().unbindService(mConnection);
            mBindService = false;
        }
    }

    /**
     * Only the first call after construction or release has any effect, so later calls keep the
     * first timeout and unbind choice. It stores the application context in AppGlobals and
     * registers mPackageListener with PackageMonitor, then runs doConnect outside the lock.
     */
    public void connectService(Context ctx, long timeout, boolean unbindWhenConnect) {
        synchronized (this) {
            if (mConnectRequested) {
                return;
            }
            mConnectRequested = true;
            mBlockTimeout = timeout;
            mUnbindWhenConnect = unbindWhenConnect;
            Context applicationContext = ctx.getApplicationContext();
            Dispatcher dispatcher = AppGlobals.mainDispatcher;
            Intrinsics.checkNotNullParameter(applicationContext, "ctx");
            AppGlobals.appContext = applicationContext;
            PackageMonitor monitor = PackageMonitor.getInstance(ctx);
            if (mPackageListener != null) {
                ArrayList packageListeners = monitor.listeners.listeners;
                if (!packageListeners.contains(mPackageListener)) {
                    packageListeners.add(mPackageListener);
                }
            }
            monitor.updateReceiver();
        }
        doConnect();
    }

    /**
     * Returns the cached service at once when connected. Otherwise, if timeout is positive, it
     * waits up to that many ms for the first connect and returns whatever is set then, possibly
     * null. With 0 or -1 it never blocks and yields null until connected.
     */
    public IInterface service(long timeout) {
        synchronized (this) {
            IInterface intf = mService;
            if (intf != null) {
                return intf;
            }
        }
        ConditionVariable conditionVar = mConnectCondition;
        if (timeout > 0) {
            conditionVar.block(timeout);
        }
        synchronized (this) {
            return mService;
        }
    }
}
