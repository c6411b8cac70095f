package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import ashy.earl.valberen.standin.PackageManagerStandIn;
import ashy.earl.valberen.standin.ValbeRenStandInService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test helper: binds the ValbeRen stand-in (ashy.earl.valberen.standin.ValbeRenStandInService, a
 * stand-in for the ValbeRen shell service app, not the real service) under Robolectric in place of
 * the real app, for the intent the clients bind with (component ashy.earl.valberen /
 * ashy.earl.valberen.ValbeRenService); the packages it installs and deletes change the device's
 * package list.
 */
public final class ValbeRenStandIn {

    public static final ComponentName COMPONENT =
            new ComponentName("ashy.earl.valberen", "ashy.earl.valberen.ValbeRenService");

    private ValbeRenStandIn() {
    }

    public static ValbeRenStandInService install(Application app) {
        return install(app, ValbeRenStandInService.DEFAULT_VERSION);
    }

    /**
     * The ValbeRen app is installed (its package is looked up) and its service binds to the stand-in;
     * version: what getVersion reports, e.g. below a client's gate.
     */
    public static ValbeRenStandInService install(Application app, int version) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = COMPONENT.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.enabled = true;
        Shadows.shadowOf(app.getPackageManager()).installPackage(pkg);
        // what the stand-in installs or deletes joins or leaves the device's package list
        PackageManagerStandIn.packageList = new PackageManagerStandIn.PackageList() {
            @Override
            public void add(PackageInfo info, int verificationId) {
                // the system installs once the verifier has answered (PackageManager.verifyPendingInstall), or its time is up
                ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
                for (long end = System.currentTimeMillis() + 10_000;
                        verificationId != 0 && pm.getVerificationResult(verificationId) == 0 && System.currentTimeMillis() < end; ) {
                    java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
                }
                pm.installPackage(info);
            }

            @Override
            public void remove(String pkg) {
                Shadows.shadowOf(app.getPackageManager()).deletePackage(pkg);
            }
        };
        ValbeRenStandInService service = new ValbeRenStandInService(app, version);
        Intent intent = new Intent().setClassName(COMPONENT.getPackageName(), COMPONENT.getClassName());
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, service);
        return service;
    }
}
