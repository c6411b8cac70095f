package adb;

import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.runtime.AppGlobals;

import ipc.ActivityManagerModule;
import ipc.ActivityManagerProxy;

import java.util.List;

/**
 * Client for the "activity" module of the shell service: starts activities and stops packages with
 * the shell's rights. Codes: 1 start activity, 2 force-stop package; 11 (unlock screen) is sent by
 * ScreenConfigCmd.
 */
public final class ActivityManagerHolder extends ServiceProxy {

    public static volatile ActivityManagerHolder instance;

    public ActivityManagerHolder() {
        super("activity", true);
    }

    public static ActivityManagerHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ActivityManagerHolder.class) {
            if (instance == null) {
                instance = new ActivityManagerHolder();
            }
            return instance;
        }
    }

    /** The same as getInstance(). */
    public static ActivityManagerHolder get() {
        return getInstance();
    }

    /**
     * Force-stops packageName for the user of context through the shell (forwardEvent); false
     * without a connection or when the call fails.
     */
    public boolean forceStop(Context context, String packageName) {
        return forwardEvent(context.getUserId(), packageName);
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(ActivityManagerProxy.DESCRIPTOR);
        if (local instanceof ActivityManagerModule) {
            return local;
        }
        ActivityManagerProxy proxy = new ActivityManagerProxy();
        proxy.remote = binder;
        return proxy;
    }

    /**
     * Force-stops packageName for userId; false without a connection or when the call fails.
     */
    public boolean forwardEvent(int userId, String packageName) {
        ActivityManagerModule module = (ActivityManagerModule) binder;
        if (module == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ActivityManagerProxy.DESCRIPTOR);
            data.writeString(packageName);
            data.writeInt(userId);
            ((ActivityManagerProxy) module).remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } catch (RemoteException ignored) {
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The running tasks, most recent first, as this process may see them.
     */
    @SuppressWarnings("deprecation")
    public List<ActivityManager.RunningTaskInfo> getRunningTasks() {
        ActivityManager am = (ActivityManager) AppGlobals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningTasks(1);
    }
}
