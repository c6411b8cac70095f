package com.dorsazo.server;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import standin.ValbeRenStandIn;

/**
 * ServerApp as the tests and the start boot it: before the real onCreate it binds the ValbeRen
 * stand-in and starts the cloud stand-in on 127.0.0.1:18080 (where the env.json asset points);
 * the cloud stops after the test. Robolectric also picks this class for a test without its own
 * application when the manifest names ServerApp ("Test" + the application's name).
 */
public class TestServerApp extends ServerApp implements TestLifecycleApplication {
    public static CloudServer cloud;

    @Override
    public void onCreate() {
        // an emulator's hardware: the device has no wifi MAC to read here (WifiMacFetcher takes a fixed one)
        ShadowBuild.setHardware("ranchu");
        // the ValbeRen app is installed (its package is looked up) and its service binds to the stand-in
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = ValbeRenStandIn.COMPONENT.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.enabled = true;
        Shadows.shadowOf(getPackageManager()).installPackage(pkg);
        ValbeRenStandIn.install(this);
        // a device's active network has a type name; Robolectric's default one has none
        org.robolectric.util.ReflectionHelpers.setField(((android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo(), "mTypeName", "MOBILE");
        startCloud();
        super.onCreate();
    }

    /**
     * Port 18080 may still be held by a cloud another test run stops soon: bounded retry, then the
     * server boots without its own (it only reaches the cloud later, and copes when it can't).
     */
    public static synchronized void startCloud() {
        long deadline = System.currentTimeMillis() + 5_000;
        while (cloud == null) {
            try {
                cloud = CloudServer.start(18080, Files.createTempDirectory("cloud").toFile());
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    System.err.println("cloud stand-in: 127.0.0.1:18080 is busy (" + e + "), booting without it");
                    return;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            }
        }
    }

    /**
     * Runs the main loop for ms of real time with the paused clock moved along with it, so the
     * delayed work (rechecks, retries, timeouts) comes due as on a device. Main thread only.
     */
    public static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        } while (last < end);
    }

    /** The active network gets internet (NET_CAPABILITY_INTERNET): the netcore only fetches on such a network. */
    public static void giveInternet() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        synchronized (TestServerApp.class) {
            if (cloud != null) {
                cloud.stop();
                cloud = null;
            }
        }
    }
}
