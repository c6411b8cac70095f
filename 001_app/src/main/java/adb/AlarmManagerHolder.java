package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.ModuleInterface;
import ipc.ModuleProxyBase;

/**
 * Client for the "alarm" module of the shell service (descriptor
 * "ashy.earl.valberen.module.IAlarmManagerModule"): sets the wall clock (code 1) and the time zone
 * (code 2, sent by NtpManager).
 */
public final class AlarmManagerHolder extends ServiceProxy {

    public static volatile AlarmManagerHolder instance;

    public AlarmManagerHolder() {
        super("alarm", true);
    }

    public static AlarmManagerHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AlarmManagerHolder.class) {
            if (instance == null) {
                instance = new AlarmManagerHolder();
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(ModuleProxyBase.DESCRIPTOR);
        if (local instanceof ModuleInterface) {
            return local;
        }
        ModuleProxyBase proxy = new ModuleProxyBase();
        proxy.remote = binder;
        return proxy;
    }

    /**
     * Sets the system clock to millis (wall time); false without a connection or when it fails.
     */
    public boolean scheduleAlarm(long millis) {
        ModuleInterface module = (ModuleInterface) binder;
        if (module == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ModuleProxyBase.DESCRIPTOR);
            data.writeLong(millis);
            ((ModuleProxyBase) module).remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } catch (RemoteException ignored) {
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
