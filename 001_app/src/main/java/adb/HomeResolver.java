package adb;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.valberen.module.util.Util;

import ipc.PackageManagerModule;
import ipc.PackageManagerProxy;

/**
 * Client for the "package" module of the shell service: installs, removals and package queries
 * that need the shell's rights. Each call gives null or false when there is no connection.
 */
public final class HomeResolver extends ServiceProxy {

    public static volatile HomeResolver instance;

    public HomeResolver() {
        super("package", true);
    }

    public static HomeResolver getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (HomeResolver.class) {
            if (instance == null) {
                instance = new HomeResolver();
            }
            return instance;
        }
    }

    /** The same as getInstance(). */
    public static HomeResolver get() {
        return getInstance();
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(PackageManagerProxy.DESCRIPTOR);
        if (local instanceof PackageManagerModule) {
            return local;
        }
        PackageManagerProxy proxy = new PackageManagerProxy();
        proxy.remote = binder;
        return proxy;
    }

    public PackageInfo getPackageInfo(long flags, String packageName) {
        PackageManagerModule module = (PackageManagerModule) binder;
        if (module == null) {
            return null;
        }
        try {
            return ((PackageManagerProxy) module).getPackageInfo(packageName, flags, Util.myUserId());
        } catch (RemoteException ignored) {
            return null;
        }
    }

    /**
     * The result reaches observer (an IPackageDeleteObserver binder).
     */
    public boolean deletePackage(String packageName, IInterface observer, int flags, int userId) {
        PackageManagerModule module = (PackageManagerModule) binder;
        if (module == null) {
            return false;
        }
        try {
            return ((PackageManagerProxy) module).deletePackage(packageName, observer, flags, userId);
        } catch (RemoteException ignored) {
            return false;
        }
    }

    /**
     * Clears the data of packageName for userId; the result reaches observer (its stub). False
     * without a connection or when the call fails.
     */
    public boolean clearPackageData(String packageName, PackageDataObserver observer, int userId) {
        PackageManagerModule module = (PackageManagerModule) binder;
        if (module == null) {
            return false;
        }
        try {
            return ((PackageManagerProxy) module).clearPackageData(packageName, observer.stub, userId);
        } catch (RemoteException ignored) {
            return false;
        }
    }

    /**
     * Installs the apk at uri (a file uri) for the calling user; the result reaches observer (an
     * IPackageInstallObserver binder).
     */
    public boolean installApk(Uri uri, IInterface observer, int flags, String callingPackage) {
        PackageManagerModule module = (PackageManagerModule) binder;
        if (module == null) {
            return false;
        }
        try {
            return ((PackageManagerProxy) module).installPackage(uri.getPath(), observer, flags, callingPackage,
                    Util.myUserId());
        } catch (RemoteException ignored) {
            return false;
        }
    }
}
