package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy of the device-idle module; adb.DeviceIdleModule builds its calls on remote (1 add, 2
 * remove, 3 list).
 */
public final class BaseModuleProxy implements BaseModule {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IDeviceIdleModule";
    public IBinder remote;


    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
