package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy of the alarm-manager module; callers build their calls on remote (2 set time zone).
 */
public final class ModuleProxyBase implements ModuleInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IAlarmManagerModule";
    public IBinder remote;


    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
