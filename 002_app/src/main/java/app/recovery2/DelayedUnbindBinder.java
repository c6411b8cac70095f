/*
 * Binds lazily to a service in another package and drops the binding once it has been idle for a
 * set time. obtainService returns the cached interface or starts one bind: it posts bindService to
 * the task scheduler and waits on a ConditionVariable that BindConnection opens when the service
 * connects or gives a null binding. Fields guarded by the object's monitor hold the connection,
 * the cast interface, the pending bind's condition and the last-use time. After a connection, a
 * delayed task rechecks idleness and either unbinds or reposts itself for the remaining time.
 */
package app.recovery2;

import logcollect.AnrCollector;
import service.Logger;
import task.Cancellable;
import task.TaskHandle;
import task.TaskScheduler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public abstract class DelayedUnbindBinder {

    private final String logTag;
    /**
     * Idle span in uptime milliseconds after which the binding is dropped; each obtainService call
     * restarts it.
     */
    private final long timeoutMillis;
    private final Intent bindIntent;

    /**
     * Set only after bindService succeeds; non-null means a binding exists that has to be released
     * with unbindService.
     */
    private ServiceConnection connection;
    /**
     * Interface produced by castBinder; obtainService returns it directly while it is set.
     */
    private IInterface service;

    /**
     * Non-null while a bind is in progress; a second caller in that window gets an IOException
     * rather than waiting. The waiting caller clears it on success, failure and timeout.
     */
    private ConditionVariable bindCondition;
    /**
     * Uptime of the latest obtainService call, read by scheduleUnbind.
     */
    private long lastUseMillis;

    public DelayedUnbindBinder(String pkg, String service, String mLogTag, long timeout) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(service, "service");
        Intrinsics.checkNotNullParameter(mLogTag, "mLogTag");
        this.logTag = mLogTag;
        this.timeoutMillis = timeout;

        // Explicit intent naming both package and class, so the bind targets that one service.
        bindIntent = new Intent();
        bindIntent.setPackage(pkg);
        bindIntent.setClassName(pkg, service);
    }

    // Falls back to a 60 second idle timeout when bit 8 of the mask is set.
    public DelayedUnbindBinder(String pkg, String service, String mLogTag, long timeout, int mask, DefaultConstructorMarker marker) {
        this(pkg, service, mLogTag, (mask & 8) != 0 ? 60000L : timeout);
    }

    /**
     * Turns the raw binder delivered on connection into the typed interface that obtainService
     * returns.
     */
    protected abstract IInterface castBinder(IBinder binder);

    /**
     * Unbind errors are swallowed so both fields are always reset and a later obtainService binds
     * afresh; apart from the debug log it does nothing when nothing is bound.
     */
    public final void destroyBinder() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, null, "destroyBinder...");
        }
        synchronized (this) {
            if (connection != null) {
                try {
                    AnrCollector.getContext().unbindService(connection);
                } catch (Throwable th) {
                    // do nothing.
                }
                connection = null;
                service = null;
            }
        }
    }

    public final IInterface obtainService() throws IOException {
        final Context mContext = AnrCollector.getContext();
        final Ref.ObjectRef<ConditionVariable> holder = new Ref.ObjectRef<>();
        synchronized (this) {
            // Stamped before the cache check, so every use, cached or not, pushes back the idle
            // unbind.
            lastUseMillis = SystemClock.uptimeMillis();
            final IInterface svc = service;
            if (svc != null) {
                return svc;
            }
            if (bindCondition != null) {
                throw new IOException("Ongoing bind, pls wait");
            }
            // A fresh condition for each attempt; the posted task and the connection compare
            // against and open this exact object, so a stale bind can't wake a newer caller.
            holder.element = new ConditionVariable(false);
            bindCondition = holder.element;
        }
        final Cancellable handle = AnrCollector.getTaskScheduler().postTask(new TaskHandle(
                () -> bindService(mContext, DelayedUnbindBinder.this, holder)));
        Intrinsics.checkNotNullExpressionValue(handle, "postTask(...)");
        // block returns true once opened, which happens on connection, null binding or refused
        // bind; the service field tells these apart.
        if (holder.element.block(2000)) {
            synchronized (this) {
                bindCondition = null;
                IInterface svc = service;
                if (svc == null) {
                    // A refused bind or a null binding leaves no service but may still hold a
                    // connection, which is released so the next call starts clean.
                    if (connection != null) {
                        mContext.unbindService(connection);
                        connection = null;
                    }
                    throw new IOException("Can't bind recovery service");
                }
                return svc;
            }
        }
        // Timeout path: clearing bindCondition makes a bind task that hasn't run yet skip binding.
        synchronized (this) {
            if (connection != null) {
                mContext.unbindService(connection);
                connection = null;
            }
            bindCondition = null;
            throw new IOException("Wait recovery service timeout");
        }
    }

    /**
     * Example: timeoutMillis 60000 and last use 45000 ms ago repost the check 15000 ms later; if
     * nothing used the service meanwhile, elapsed is then 60000 and destroyBinder runs,
     * re-entering the same monitor.
     */
    private void scheduleUnbind() {
        synchronized (this) {
            long nowMillis = SystemClock.uptimeMillis();
            if (nowMillis - lastUseMillis >= timeoutMillis) {
                destroyBinder();
                return;
            }
            TaskHandle taskHandle = (TaskHandle) AnrCollector.getTaskScheduler().postTaskDelayed(
                    new TaskHandle(new PendingUnbindTask(this)),
                    timeoutMillis - (nowMillis - lastUseMillis));
            Intrinsics.checkNotNullExpressionValue(taskHandle, "postTaskDelayed(...)");
        }
    }

    /**
     * Runs on the scheduler; it returns Unit because it is wrapped as a Kotlin function for
     * TaskHandle.
     */
    private static Unit bindService(Context mContext, DelayedUnbindBinder owner, Ref.ObjectRef<ConditionVariable> holder) {
        BindConnection conn = new BindConnection(owner, holder);
        synchronized (owner) {
            // A caller that already timed out has cleared bindCondition, so its bind is skipped.
            if (owner.bindCondition != holder.element) {
                return Unit.INSTANCE;
            }
            boolean bindRst = mContext.bindService(owner.bindIntent, conn, Context.BIND_AUTO_CREATE);
            if (Logger.isLoggable(owner.logTag, Log.DEBUG)) {
                Logger.log(owner.logTag, null, "bindService rst: " + bindRst);
            }
            // On refusal, unbinding conn and opening the condition wake the caller at once, so it
            // throws instead of waiting out the two seconds.
            if (!bindRst) {
                mContext.unbindService(conn);
                holder.element.open();
            } else {
                owner.connection = conn;
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Function bound to a DelayedUnbindBinder receiver; each run repeats the idle check through
     * scheduleUnbind, so one chain of these tasks follows each connection.
     */
    private static final class PendingUnbindTask extends FunctionReferenceImpl implements Function0 {

        PendingUnbindTask(Object owner) {
            super(0, owner, DelayedUnbindBinder.class, "pendingUnbind", "pendingUnbind()V", 0);
        }

        @Override
        public Object invoke() {
            unbindNow();
            return Unit.INSTANCE;
        }

        public final void unbindNow() {
            runPendingUnbind((DelayedUnbindBinder) receiver);
        }
    }

    private static void runPendingUnbind(DelayedUnbindBinder owner) {
        owner.scheduleUnbind();
    }

    /**
     * Per-bind callback; it keeps the holder of the bind that created it, so it wakes only that
     * caller.
     */
    public static final class BindConnection implements ServiceConnection {


        final DelayedUnbindBinder owner;
        final Ref.ObjectRef<ConditionVariable> holder;

        BindConnection(DelayedUnbindBinder owner, Ref.ObjectRef<ConditionVariable> holder) {
            this.owner = owner;
            this.holder = holder;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DelayedUnbindBinder svc = owner;
            // With a null binder the condition stays closed and the caller ends on the two-second
            // timeout path.
            if (binder == null) {
                return;
            }
            setService(svc, svc.castBinder(binder));
            TaskScheduler ts = AnrCollector.getTaskScheduler();
            // Starts the idle-unbind chain one full timeout after connecting.
            TaskHandle pt = (TaskHandle) ts.postTaskDelayed(new TaskHandle(
                    new ConnectionUnbindTask(owner)
            ), getTimeoutMillis(owner));
            Intrinsics.checkNotNullExpressionValue(pt, "postTaskDelayed(...)");
            // Opened last, after the service is stored, so the woken caller finds it set.
            holder.element.open();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Opens without a service, so obtainService unbinds and throws "Can't bind recovery
            // service".
            holder.element.open();
        }

        /**
         * A disconnect leaves service and connection as they are; the cached interface stays until
         * destroyBinder runs.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Same function as PendingUnbindTask, posted for the first idle check after connecting.
         */
        static final class ConnectionUnbindTask extends FunctionReferenceImpl implements Function0 {

            ConnectionUnbindTask(Object ref) {
                super(0, ref, DelayedUnbindBinder.class, "pendingUnbind", "pendingUnbind()V", 0);
            }

            @Override
            public Object invoke() {
                unbindNow();
                return Unit.INSTANCE;
            }

            public final void unbindNow() {
                DelayedUnbindBinder.runPendingUnbind((DelayedUnbindBinder) receiver);
            }
        }
    }

    private static long getTimeoutMillis(DelayedUnbindBinder owner) {
        return owner.timeoutMillis;
    }

    private static void setService(DelayedUnbindBinder owner, IInterface binder) {
        owner.service = binder;
    }

}
