package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ipc.PowerManagerInterface;
import ipc.PowerManagerProxy;

/**
 * Client for the "power" module of the shell service: sleep, wake-up, interactive state, reboot and
 * wake locks with the shell's rights.
 */
public final class PowerManagerModule extends ServiceProxy {

    public static volatile PowerManagerModule instance;

    public PowerManagerModule() {
        super("power", true);
    }

    public static PowerManagerModule getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (PowerManagerModule.class) {
            if (instance == null) {
                instance = new PowerManagerModule();
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(PowerManagerProxy.DESCRIPTOR);
        if (local instanceof PowerManagerInterface) {
            return local;
        }
        PowerManagerProxy proxy = new PowerManagerProxy();
        proxy.remote = binder;
        return proxy;
    }

    /**
     * Turns the screen off as the power key does; time is an uptimeMillis value. Nothing happens
     * without a connection.
     */
    public void goToSleep(long time) {
        PowerManagerInterface b = (PowerManagerInterface) binder;
        if (b == null) {
            return;
        }
        try {
            ((PowerManagerProxy) b).goToSleep(time);
        } catch (RemoteException ignored) {
        }
    }

    public void wakeUp(long time, String reason) {
        PowerManagerInterface b = (PowerManagerInterface) binder;
        if (b == null) {
            return;
        }
        try {
            ((PowerManagerProxy) b).wakeUp(time, reason);
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Releases the wake lock taken for id (version 79 and later); false without a connection, on
     * an older service or when the call fails.
     */
    public boolean releaseWakeLock(long id) {
        PowerManagerInterface b = (PowerManagerInterface) binder;
        if (b == null || !isVersionAtLeast(79)) {
            return false;
        }
        try {
            return ((PowerManagerProxy) b).releaseWakeLock(id);
        } catch (RemoteException ignored) {
            return false;
        }
    }
}
