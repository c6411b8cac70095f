package adb;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.WindowManager;

import app.runtime.AppGlobals;

import ipc.InstallCallback;
import ipc.WindowManagerModuleProxy;

/**
 * Client for the "window" module of the shell service (descriptor
 * "ashy.earl.valberen.module.IWindowManagerModule"): reads and sets the display rotation. Codes: 1
 * get rotation, 3 set rotation, 4 display size (WindowManagerModuleProxy); 2 is sent by
 * Tx3288Rotation.
 */
public final class WindowManagerHolder extends ServiceProxy {

    public static volatile WindowManagerHolder instance;

    public WindowManagerHolder() {
        super("window", true);
    }

    public static WindowManagerHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (WindowManagerHolder.class) {
            if (instance == null) {
                instance = new WindowManagerHolder();
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface("ashy.earl.valberen.module.IWindowManagerModule");
        if (local instanceof InstallCallback) {
            return local;
        }
        WindowManagerModuleProxy proxy = new WindowManagerModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    /**
     * The rotation (Surface.ROTATION_*) the service reports; without a connection, or when the call
     * fails, the rotation of this process's default display.
     */
    public int getDisplayRotation() {
        InstallCallback module = (InstallCallback) binder;
        if (module != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("ashy.earl.valberen.module.IWindowManagerModule");
                ((WindowManagerModuleProxy) module).remote.transact(1, data, reply, 0);
                reply.readException();
                return reply.readInt();
            } catch (RemoteException ignored) {
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
        WindowManager wm = (WindowManager) AppGlobals.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Freezes the display at rotation; false without a connection or when the call fails.
     */
    public boolean setDisplayRotation(int rotation) {
        InstallCallback module = (InstallCallback) binder;
        if (module == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.valberen.module.IWindowManagerModule");
            data.writeInt(rotation);
            ((WindowManagerModuleProxy) module).remote.transact(3, data, reply, 0);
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
