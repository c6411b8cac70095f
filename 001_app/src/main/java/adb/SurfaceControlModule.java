/*
 * Client for the remote surface-control module. Its one call, setSurfaceParams, is forwarded as
 * resizeLayer with the given width and height.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ipc.SurfaceControlModuleInterface;
import ipc.SurfaceControlModuleProxy;

public final class SurfaceControlModule extends ServiceProxy {
    public static volatile SurfaceControlModule INST;

    public SurfaceControlModule(String name, boolean autoBind) {
        super(name, autoBind);
    }

    public static SurfaceControlModule getInstance() {
        if (INST != null) {
            return INST;
        }

        synchronized (SurfaceControlModule.class) {
            if (INST == null) {
                INST = new SurfaceControlModule("surface-control", true);
            }
        }
        return INST;
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        IInterface i = obj.queryLocalInterface("ashy.earl.valberen.module.ISurfaceControlModule");
        if (i instanceof SurfaceControlModuleInterface) {
            return (SurfaceControlModuleInterface) i;
        }
        SurfaceControlModuleProxy proxy = new SurfaceControlModuleProxy();
        // This proxy type keeps its binder in a field named mRemote, not remote as in the other
        // module proxies.
        proxy.mRemote = obj;
        return proxy;
    }

    public final void setSurfaceParams(int width, int height) {
        SurfaceControlModuleInterface b = (SurfaceControlModuleInterface) binder;
        // The call is sent only when bound and the remote side is at version 72 or later.
        // Otherwise, and on RemoteException, it silently does nothing.
        if (b != null && ServiceProxy.isVersionAtLeast(72)) {
            try {
                ((SurfaceControlModuleProxy) b).resizeLayer(width, height);
            } catch (RemoteException ignored) {
            }
        }
    }
}
