/*
 * Binds to a service in another installed package and keeps retrying to stay bound. After start, a
 * ticker watcher calls reconnectIfNeeded, which calls connect in every state except connecting (2)
 * and connected (3). connect checks install and signature, binds, and arms a 5-second timeout. The
 * connection callback, binder death and the timeout all move the state through changeState, which
 * updates a ConditionVariable, the onStateChanged hook and the listeners. state and service are
 * read and written under the object's monitor, but changeState runs its hook and listeners outside
 * it.
 */
package service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;

import app.arrayutil.Poolable;
import app.arrayutil.CallFactory;
import app.arrayutil.EmptyArgs;
import app.arrayutil.NoArgTarget;
import ashy.earl.common.util.ListenerList;
import logcollect.AnrCollector;
import logcollect.CollectedData;
import task.Cancellable;
import task.FileInfo;

/**
 * Bind 到对应 app 的 Service. 具备自动重连的能力
 */
public abstract class ServiceConnector {
    /**
     * Binder death and the connect timeout are posted here, so onServiceDied and onConnectTimeout
     * run on this loop instead of binder threads.
     */
    protected final FileInfo loop = AnrCollector.getInstance();
    private final String logTag;
    /**
     * Open only while state is 3; every real transition opens or closes it.
     */
    private final ConditionVariable connectedCondition = new ConditionVariable(false);
    private final String packageName;
    private final Intent serviceIntent;
    private final Signature expectedSignature;
    private final String logName;
    private volatile boolean started;
    /**
     * State values 1 to 7 are named by stateName; the connector starts disconnected.
     */
    private int state = 1;
    private boolean quiet = false;
    private IInterface service;
    private Cancellable connectTimeout;

    private final ListenerList<Object> listeners = new ListenerList<>();

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives while no connect is in progress, for example after the
            // timeout reset the state to 1, is ignored. A RemoteException from linkToDeath means
            // the remote is already dead, so the state returns to 1 and a reconnect is tried.
            // changeState(3) runs after the monitor is released.
            synchronized (ServiceConnector.this) {
                if (state != 2) {
                    // 不在连接中状态, 忽略
                    return;
                }
                try {
                    ServiceConnector.this.service = asInterface(service);
                    service.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    ServiceConnector.this.service = null;
                    state = 1;
                    reconnectIfNeeded();
                    return;
                }
            }
            changeState(3);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDied only acts once the binder is really dead.
            onServiceDied();
        }
    };
    private Ticker.Watcher reconnectPump = new Ticker.Watcher(125) {
        @Override
        protected void onTick(Ticker.Tick tick) {
            reconnectIfNeeded();
        }
    };

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // onBinderDied runs on the reporting binder thread; the state cleanup is posted to
            // loop.
            ServiceConnector.this.onBinderDied();
            loop.post(CallFactory.noArgCall(serviceDiedEvent, ServiceConnector.this).self());
        }
    };
    private final static NoArgTarget serviceDiedEvent = new NoArgTarget(ServiceConnector.class, "serviceDied") {
        @Override
        public Object invoke(Object target, Poolable args) {
            return invokeTyped((ServiceConnector) target, (EmptyArgs) args);
        }

        public Void invokeTyped(ServiceConnector that, EmptyArgs args) {
            that.onServiceDied();
            return null;
        }
    };
    private final static NoArgTarget connectTimeoutEvent = new NoArgTarget(ServiceConnector.class, "didConnectServiceTimeout") {
        @Override
        public Object invoke(Object target, Poolable args) {
            return invokeTyped((ServiceConnector) target, (EmptyArgs) args);
        }

        public Void invokeTyped(ServiceConnector that, EmptyArgs args) {
            that.onConnectTimeout();
            return null;
        }
    };

    protected ServiceConnector(String packageName, String serviceName, String logTag) {
        this(packageName, serviceName, logTag, "", null);
    }

    protected ServiceConnector(String packageName, String serviceName, String logTag, String logName, Signature expectedSignature) {
        this.packageName = packageName;
        this.logTag = logTag;
        this.logName = logName;
        serviceIntent = new Intent();
        serviceIntent.setClassName(packageName, serviceName);
        this.expectedSignature = expectedSignature;
    }

    private void connect() {
        // Not installed gives state 4 and a signature mismatch gives state 7; ticks keep calling
        // connect from these states.
        if (!isInstalled()) {
            changeState(4);
        } else if (!hasValidSignature()) {
            changeState(7);
        } else {
            try {
                // Any earlier binding is dropped first so repeated connects do not stack bindings;
                // IllegalArgumentException only means nothing was bound.
                AnrCollector.getContext().unbindService(connection);
            } catch (IllegalArgumentException e) {
                // not bound before
            }
            try {
                if (!AnrCollector.getContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                    // When bindService returns false, a disabled package gives state 5 and
                    // anything else gives 6; a thrown exception also gives 6.
                    changeState(isServiceDisabled() ? 5 : 6);
                    return;
                }
            } catch (Throwable t) {
                changeState(6);
                return;
            }
            changeState(2);
            // 连接超时检测
            if (connectTimeout != null)
                connectTimeout.cancel();
            // Any earlier timeout is replaced, so only one is pending; after 5000 ms it calls
            // onConnectTimeout.
            connectTimeout = CallFactory.noArgCall(connectTimeoutEvent, this).self();
            loop.postDelayed(connectTimeout, 5000);
        }
    }

    private void onConnectTimeout() {
        // The timeout is not cancelled on success, so it can fire in any state; only an attempt
        // still in state 2 is dropped back to 1 and retried.
        connectTimeout = null;
        if (state != 2) {
            return;
        }
        state = 1;
        if (Logger.isLoggable(this.logTag, Log.DEBUG)) {
            Logger.logf(this.logTag, "%s~ didConnectServiceTimeout, may be reconnect...", this.logName);
        }
        reconnectIfNeeded();
    }

    private void reconnectIfNeeded() {
        // Before start nothing reconnects, and failure states stay as they are.
        if (!started) // 必须是 started 状态
            return;

        // States 1 and 4 to 7, and any unknown value, trigger a new connect; an attempt in
        // progress or a live connection is left alone.
        switch (state) {
            case 1:// 未连接
                connect();
                break;
            case 2: // 连接中
            case 3: // 已连接
                break;
            case 4: // 没有安装
            case 5: // 被禁用
            case 6: // 无法绑定
            case 7: // 签名不一致
            default:
                connect();
                break;
        }
    }

    private void onServiceDied() {
        // Nothing changes when there is no service, when a connect is in progress, or when the
        // binder is still alive, so a disconnect report for a live binder is dropped. Otherwise
        // onServiceLost runs under the monitor, then the state drops to 1 and a reconnect starts.
        synchronized (this) {
            IInterface s = service;
            if (s == null)
                return;
            if (state == 2)
                return;
            if (s.asBinder().isBinderAlive())
                return;
            service = null;
            onServiceLost();
        }
        this.changeState(1);
        reconnectIfNeeded();
    }

    protected abstract void onServiceLost();

    protected abstract IInterface asInterface(IBinder binder);

    protected abstract void onBinderDied();

    private void changeState(int newState) {
        synchronized (ServiceConnector.this) {
            // Repeating the current state does nothing: no log, no condition change, no hook and
            // no listener call.
            if (this.state == newState)
                return;
            if (!quiet && Logger.isLoggable(logTag, Log.DEBUG))
                Logger.logf(logTag, "%s~ state changed: %s -> %s",
                        logName,
                        stateName(this.state),
                        stateName(newState));
            this.state = newState;
        }
        if (newState == 3) {
            connectedCondition.open();
        } else {
            connectedCondition.close();
        }

        // The hook and each listener, passed to CollectedData.accept, run on whichever thread made
        // the transition.
        onStateChanged(newState);

        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            CollectedData.accept(iterator.next());
        }
    }

    protected abstract void onStateChanged(int newState);

    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "disconnected";
            case 2:
                return "connecting";
            case 3:
                return "connected";
            case 4:
                return "server-not-install";
            case 5:
                return "server-disabled";
            case 6:
                return "server-cant-bind";
            case 7:
                return "signature-error";
            default:
                return "unknow-" + state;
        }
    }

    public void start(Context context) {
        AppUtils.assertMainThread();

        // connect runs before started becomes true, so failures from this first attempt are picked
        // up by later ticks.
        if (started)
            return;

        AnrCollector.init(context.getApplicationContext());

        // 定时检查是否需要重连
        Ticker ticker = Ticker.forContext(context);
        ticker.register(reconnectPump);

        connect();
        started = true;
    }

    public PackageInfo findPackageInfo(int flags) {
        try {
            return AnrCollector.getContext().getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    public boolean isStarted() {
        return this.started;
    }

    /**
     * A package that cannot be found is reported as not disabled.
     */
    public boolean isServiceDisabled() {
        boolean disabled = false;
        try {
            disabled = !AnrCollector.getContext().getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return disabled;
    }

    public boolean isInstalled() {
        return findPackageInfo(0) != null;
    }

    public boolean hasValidSignature() {
        // With no expected signature, any signer passes. Otherwise the package must exist and have
        // exactly one signature equal to the expected one.
        if (expectedSignature == null)
            return true;
        PackageInfo info = findPackageInfo(PackageManager.GET_SIGNATURES);
        if (info != null) {
            Signature[] sigs = info.signatures;
            return sigs != null && sigs.length == 1 && expectedSignature.equals(sigs[0]);
        }
        return false;
    }

    protected synchronized IInterface getService() {
        return service;
    }
}
