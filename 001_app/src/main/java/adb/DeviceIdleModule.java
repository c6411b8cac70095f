/*
 * Client for the shell service's "device-idle" module, wrapping calls that add an app name to the
 * device-idle whitelist, remove one, and list the current entries. Each method reads the current
 * binder and returns false or null when it is null or the service version is below 58. Otherwise
 * it writes the interface token plus any name and transacts code 1, 2 or 3. Remote failures map to
 * the same false or null, so a caller cannot tell a refused change from a missing connection.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.BaseModule;
import ipc.BaseModuleProxy;

public final class DeviceIdleModule extends ServiceProxy {

    public static volatile DeviceIdleModule instance;

    /**
     * Built once under the class lock, with the name "device-idle" and true passed to
     * ServiceProxy.
     */
    public static DeviceIdleModule getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DeviceIdleModule.class) {
            if (instance == null) {
                instance = new DeviceIdleModule("device-idle", true);
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface("ashy.earl.valberen.module.IDeviceIdleModule");
        // The same local-or-proxy choice as the other modules, with a remote binder wrapped in the
        // generic module proxy.
        if (local != null && local instanceof BaseModule) {
            return (BaseModule) local;
        }
        BaseModuleProxy proxy = new BaseModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    public DeviceIdleModule(String name, boolean singleThread) {
        super(name, singleThread);
    }

    public boolean addWhitelistApp(String name) {
        BaseModule module = (BaseModule) binder;
        // Both a missing binder and a service older than version 58 end here before any parcel is
        // obtained.
        if (module == null || !isVersionAtLeast(58)) {
            return false;
        }
        try {
            BaseModuleProxy proxy = (BaseModuleProxy) module;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("ashy.earl.valberen.module.IDeviceIdleModule");
                data.writeString(name);
                proxy.remote.transact(1, data, reply, 0);
                reply.readException();
                // A nonzero int in the reply means true. It is read before the finally block
                // recycles the reply, so recycling does not affect the returned value.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException ignore) {
            return false;
        }
    }

    public boolean removeWhitelistApp(String name) {
        BaseModule module = (BaseModule) binder;
        if (module == null || !isVersionAtLeast(58)) {
            return false;
        }
        try {
            BaseModuleProxy proxy = (BaseModuleProxy) module;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("ashy.earl.valberen.module.IDeviceIdleModule");
                data.writeString(name);
                // Code 2 removes the entry; the request layout is the same as for addWhitelistApp.
                proxy.remote.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException ignore) {
            return false;
        }
    }

    public String[] getWhitelistApps() {
        BaseModule module = (BaseModule) binder;
        if (module == null || !isVersionAtLeast(58)) {
            return null;
        }
        try {
            BaseModuleProxy proxy = (BaseModuleProxy) module;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("ashy.earl.valberen.module.IDeviceIdleModule");
                proxy.remote.transact(3, data, reply, 0);
                reply.readException();
                // The array is copied out of the reply before it is recycled. It is null if the
                // reply encodes a null array.
                return reply.createStringArray();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException ignored) {
            return null;
        }
    }
}
