package ashy.earl.valberen.standin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ValbeRen app's "package" module
 * ("ashy.earl.valberen.module.IPackageManagerModule"), used under Robolectric; it is not the real
 * service. Queries and state changes go through the context's PackageManager with the test's own
 * rights (the user ids are not used):
 * <ul>
 * <li>1 getPackageInfo(String pkg, long flags, int userId): 1 + PackageInfo, or 0 when unknown;
 * <li>2 getApplicationInfo(String pkg, int userId): 1 + ApplicationInfo, or 0;
 * <li>6 setComponentState(int present + ComponentName, int state, int flags, int userId) and
 * 8 setPackageEnabled(String pkg, int enabled, int userId): 1 when PackageManager took it;
 * <li>15 killPackage(String pkg, int userId): force-stops through ActivityManager, 1 when done.
 * </ul>
 * An install from a path (3) reads the apk (PackageManager.getPackageArchiveInfo), keeps a copy in
 * the stand-in's own folder and records it in installed(), and reports INSTALL_SUCCEEDED (1) with
 * the apk's package, or INSTALL_FAILED_INVALID_APK (-2) for a file that is no apk; the kept apk
 * joins the device's package list through {@link #packageList} where the host sets one (no public
 * API installs silently). Installs from a descriptor (14),
 * deletes (4) are taken (reply 1, or 0 without an observer) and reported to
 * the observer as failed, except a delete of an installed package: that leaves the package list
 * (or, without one, goes to PackageManager.deletePackage with the test's rights) and its result
 * goes to the observer. Data
 * clearing (5) empties the package's ApplicationInfo.dataDir and reports (package, true), or false
 * for an unknown package or a dir it could not empty. Results go
 * to the observer on another thread, as the real service reports a finished job. Install observer
 * ("ashy.earl.valberen.module.IPackageInstallObserver") code 2
 * (package, INSTALL_FAILED_INTERNAL_ERROR -110, message, no extras); delete observer
 * (IPackageDeleteObserver) code 2 (package, DELETE_FAILED_INTERNAL_ERROR -1, message); data
 * observer (IPackageDataObserver) code 1 (package, cleared). 7 preferred activity, 9 ATM access and
 * 16 suspend answer 0. 18 registers the package-verify callback ("IPackageVerifyCallback", replacing
 * an earlier one; 1); an install from a path then first sends it code 1 with the verification
 * intent the platform would send its verifier (PACKAGE_NEEDS_VERIFICATION, a new id, the apk's
 * package and version, the install flags, the caller's uid and the apk as a file: URI). The answer
 * goes to PackageManager.verifyPendingInstall; the stand-in installs as before whatever it is,
 * the package joining the list once that answer is in (the host waits for it).
 */
public final class PackageManagerStandIn extends StandInModule {

    public static final String INSTALL_OBSERVER = ValbeRenStandInService.MODULE + "IPackageInstallObserver";
    public static final String DELETE_OBSERVER = ValbeRenStandInService.MODULE + "IPackageDeleteObserver";
    public static final String DATA_OBSERVER = ValbeRenStandInService.MODULE + "IPackageDataObserver";

    private static final List<PackageInfo> INSTALLED = new ArrayList<>();
    private static final java.util.concurrent.atomic.AtomicInteger VERIFICATION_IDS =
            new java.util.concurrent.atomic.AtomicInteger();

    /** The device's package list as the host changes it: installs add to it, deletes take from it. */
    public interface PackageList {
        /** verificationId: the verification the system waits for before it installs, or 0 for none. */
        void add(PackageInfo info, int verificationId);

        void remove(String pkg);
    }

    /** Set by the host that binds the stand-in (under Robolectric, its package manager), else null. */
    public static volatile PackageList packageList;

    /** The callback registered with code 18, or null. */
    private volatile IBinder verifyCallback;

    /** The apks installed from a path so far, oldest first. */
    public static List<PackageInfo> installed() {
        synchronized (INSTALLED) {
            return new ArrayList<>(INSTALLED);
        }
    }

    public PackageManagerStandIn(Context context) {
        super(context, "package", ValbeRenStandInService.MODULE + "IPackageManagerModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        PackageManager pm = context.getPackageManager();
        switch (code) {
            case 1: {
                String pkg = data.readString();
                long flags = data.readLong();
                PackageInfo info;
                try {
                    info = pkg == null ? null : pm.getPackageInfo(pkg, (int) flags);
                } catch (PackageManager.NameNotFoundException e) {
                    info = null;
                }
                writeResult(reply, info);
                return true;
            }
            case 2: {
                String pkg = data.readString();
                ApplicationInfo info;
                try {
                    info = pkg == null ? null : pm.getApplicationInfo(pkg, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    info = null;
                }
                writeResult(reply, info);
                return true;
            }
            case 6: {
                ComponentName component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                int state = data.readInt();
                int flags = data.readInt();
                boolean ok = false;
                if (component != null) {
                    try {
                        pm.setComponentEnabledSetting(component, state, flags);
                        ok = true;
                    } catch (RuntimeException ignored) {
                    }
                }
                writeBoolean(reply, ok);
                return true;
            }
            case 8: {
                String pkg = data.readString();
                boolean enabled = data.readInt() != 0;
                boolean ok = false;
                try {
                    pm.setApplicationEnabledSetting(pkg, enabled
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                writeBoolean(reply, ok);
                return true;
            }
            case 18: {
                verifyCallback = data.readStrongBinder();
                writeBoolean(reply, verifyCallback != null);
                return true;
            }
            case 3: {
                String path = data.readString();
                IBinder observer = data.readStrongBinder();
                int installFlags = data.readInt();
                data.readString();
                String pkg = data.readString();
                PackageInfo archive = path == null ? null : pm.getPackageArchiveInfo(path, 0);
                IBinder callback = verifyCallback;
                int verificationId = archive != null && callback != null
                        ? requestVerification(callback, path, archive, installFlags) : 0;
                if (archive == null) {
                    reportLater(observer, INSTALL_OBSERVER, 2, pkg, -2, "INSTALL_FAILED_INVALID_APK: " + path);
                } else {
                    File kept = new File(context.getDir("valberen-apps", Context.MODE_PRIVATE), archive.packageName + ".apk");
                    Files.copy(new File(path).toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    synchronized (INSTALLED) {
                        INSTALLED.add(archive);
                    }
                    PackageList list = packageList;
                    archive.applicationInfo.sourceDir = kept.getPath();
                    reportLater(observer, INSTALL_OBSERVER, 2, archive.packageName, 1, "INSTALL_SUCCEEDED",
                            list == null ? null : () -> list.add(archive, verificationId));
                }
                writeBoolean(reply, observer != null);
                return true;
            }
            case 14: {
                if (data.readInt() != 0) {
                    // The descriptor is not used.
                    try {
                        ParcelFileDescriptor.CREATOR.createFromParcel(data).close();
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
                IBinder observer = data.readStrongBinder();
                data.readInt();
                data.readString();
                String pkg = data.readString();
                reportLater(observer, INSTALL_OBSERVER, 2, pkg, -110, "stand-in: no install from a descriptor");
                writeBoolean(reply, observer != null);
                return true;
            }
            case 4: {
                String pkg = data.readString();
                IBinder observer = data.readStrongBinder();
                int flags = data.readInt();
                boolean known;
                try {
                    known = pkg != null && pm.getPackageInfo(pkg, 0) != null;
                } catch (PackageManager.NameNotFoundException e) {
                    known = false;
                }
                if (!known) {
                    reportLater(observer, DELETE_OBSERVER, 2, pkg, -1, "stand-in: no delete of " + pkg);
                } else if (packageList != null) {
                    packageList.remove(pkg);
                    reportLater(observer, DELETE_OBSERVER, 2, pkg, 1, "DELETE_SUCCEEDED");
                } else {
                    // the system deletes it and reports when done (DELETE_SUCCEEDED 1 or its failure)
                    pm.deletePackage(pkg, new android.content.pm.IPackageDeleteObserver.Stub() {
                        @Override
                        public void packageDeleted(String name, int code) {
                            reportLater(observer, DELETE_OBSERVER, 2, name, code, code == 1 ? "DELETE_SUCCEEDED" : "DELETE_FAILED");
                        }
                    }, flags);
                }
                writeBoolean(reply, observer != null);
                return true;
            }
            case 5: {
                String pkg = data.readString();
                IBinder observer = data.readStrongBinder();
                // empties the package's data dir (the dir stays), as the system's clear does
                boolean cleared = false;
                try {
                    String dir = pkg == null ? null : pm.getApplicationInfo(pkg, 0).dataDir;
                    File[] files = dir == null ? null : new File(dir).listFiles();
                    if (files != null) {
                        cleared = true;
                        for (File f : files) {
                            cleared &= deleteAll(f);
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                reportLater(observer, DATA_OBSERVER, 1, pkg, cleared ? 1 : 0, null);
                writeBoolean(reply, observer != null);
                return true;
            }
            case 15: {
                String pkg = data.readString();
                boolean ok = false;
                try {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    am.forceStopPackage(pkg);
                    ok = true;
                } catch (RuntimeException ignored) {
                }
                writeBoolean(reply, ok);
                return true;
            }
            default:
                return false;
        }
    }

    private static boolean deleteAll(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        return f.delete();
    }

    /**
     * Sends the verify callback (code 1, one-way) the platform's verification intent for the apk;
     * returns its verification id.
     */
    private static int requestVerification(IBinder callback, String path, PackageInfo archive, int installFlags) {
        int id = VERIFICATION_IDS.incrementAndGet();
        Intent intent = new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.putExtra(PackageManager.EXTRA_VERIFICATION_ID, id);
        intent.putExtra("android.content.pm.extra.VERIFICATION_PACKAGE_NAME", archive.packageName);
        intent.putExtra("android.content.pm.extra.VERIFICATION_LONG_VERSION_CODE", archive.getLongVersionCode());
        intent.putExtra("android.content.pm.extra.VERIFICATION_INSTALL_FLAGS", installFlags);
        intent.putExtra("android.content.pm.extra.VERIFICATION_INSTALLER_UID", Binder.getCallingUid());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ValbeRenStandInService.MODULE + "IPackageVerifyCallback");
            data.writeInt(1);
            intent.writeToParcel(data, 0);
            callback.transact(1, data, reply, IBinder.FLAG_ONEWAY);
        } catch (RemoteException | RuntimeException ignored) {
        } finally {
            reply.recycle();
            data.recycle();
        }
        return id;
    }

    private static void reportLater(IBinder observer, String descriptor, int code, String pkg, int result,
            String message) {
        reportLater(observer, descriptor, code, pkg, result, message, null);
    }

    /**
     * Calls the observer one-way on another thread, after done (when given) has run there: install and delete observers get (package,
     * code, message, and for installs no extras), the data observer (package, code != 0).
     */
    private static void reportLater(IBinder observer, String descriptor, int code, String pkg, int result,
            String message, Runnable done) {
        if (observer == null && done == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            if (done != null) {
                done.run();
            }
            if (observer == null) {
                return;
            }
            Parcel data = Parcel.obtain();
            // An in-process observer gets a reply parcel too, in case it writes to it.
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                data.writeString(pkg);
                data.writeInt(result);
                if (!DATA_OBSERVER.equals(descriptor)) {
                    data.writeString(message);
                    if (INSTALL_OBSERVER.equals(descriptor)) {
                        data.writeInt(0);
                    }
                }
                observer.transact(code, data, reply, IBinder.FLAG_ONEWAY);
            } catch (RemoteException | RuntimeException ignored) {
            } finally {
                reply.recycle();
                data.recycle();
            }
        }, "valberen-package-observer");
        thread.setDaemon(true);
        thread.start();
    }
}
