package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.PlainModule;
import ipc.PlainModuleProxy;

import java.io.File;

/**
 * Client for the "recovery" module of the shell service (descriptor
 * "ashy.earl.valberen.module.IRecoveryModule"): code 1 installs an OTA package through recovery
 * with the shell's rights.
 */
public final class RecoveryHelper extends ServiceProxy {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IRecoveryModule";

    public static RecoveryHelper instance;

    public RecoveryHelper(String name, boolean autoBind) {
        super(name, autoBind);
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof PlainModule) {
            return local;
        }
        PlainModuleProxy proxy = new PlainModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    /**
     * Hands the package to recovery, which reboots to install it; false without a connection or
     * when the call fails.
     */
    public boolean installFile(File file) {
        PlainModule module = (PlainModule) binder;
        if (module == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(file.getAbsolutePath());
            ((PlainModuleProxy) module).remote.transact(1, data, reply, 0);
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
