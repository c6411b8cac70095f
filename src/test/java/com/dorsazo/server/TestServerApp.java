package com.dorsazo.server;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import app.pkg2.AppUtils;
import com.dorsazo.server_recovery.RecoveryService;
import java.lang.reflect.Method;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import ashy.earl.valberen.standin.EthernetStandIn;
import cloud.CloudServer;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import standin.ValbeRenStandIn;

/**
 * ServerApp as the tests and the start boot it, as a device boots: before the real onCreate it binds
 * the ValbeRen stand-in and the recovery app's RecoveryService, gives the device its boot flag, disk,
 * memory and network link (bootDevice) and the active network internet,
 * names the process after the package and starts the cloud stand-in on 127.0.0.1:18080 (where the
 * env.json asset points); the cloud stops after the test. Robolectric also picks this class for a
 * test without its own application when the manifest names ServerApp ("Test" + the application's name).
 */
public class TestServerApp extends ServerApp implements TestLifecycleApplication {
    public static CloudServer cloud;
    static final ComponentName RECOVERY =
            new ComponentName("com.dorsazo.server_recovery", "com.dorsazo.server_recovery.RecoveryService");
    private RecoveryService recovery;
    private int recoveryStarts;

    @Override
    public void onCreate() {
        // an emulator's hardware: the device has no wifi MAC to read here (WifiMacFetcher takes a fixed one)
        ShadowBuild.setHardware("ranchu");
        ValbeRenStandIn.install(this);
        // the recovery app runs beside the server (in this JVM: its start keeps a context); its
        // RecoveryService answers the server's bind and hears the server's starts (startService)
        logcollect.AnrCollector.start(this);
        recovery = Robolectric.buildService(RecoveryService.class).create().get();
        Intent bind = new Intent().setPackage(RECOVERY.getPackageName()).setClassName(RECOVERY.getPackageName(), RECOVERY.getClassName());
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, RECOVERY, recovery.onBind(bind));
        bootDevice();
        giveInternet();
        // the process carries the package's name (under the JVM /proc gives "java")
        AppUtils.processName = getPackageName();
        startCloud();
        super.onCreate();
    }

    /**
     * What a booted device has: the boot flag, this machine's disk (the file system that holds the
     * app's data) and memory, and its ethernet link as the active network (the interface the ValbeRen
     * stand-in's ethernet module reads, with its IPv4 address); with no such link, Robolectric's
     * mobile network, which gets a type name (it has none).
     */
    private void bootDevice() {
        ShadowSystemProperties.override("sys.boot_completed", "1");
        try {
            FileStore disk = Files.getFileStore(getDataDir().toPath());
            ShadowStatFs.registerStats("/", blocks(disk.getTotalSpace()), blocks(disk.getUnallocatedSpace()),
                    blocks(disk.getUsableSpace()));
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                String[] f = line.split("\\s+");
                if (f[0].equals("MemTotal:")) memory.totalMem = Long.parseLong(f[1]) * 1024;
                if (f[0].equals("MemAvailable:")) memory.availMem = Long.parseLong(f[1]) * 1024;
            }
            Shadows.shadowOf(getSystemService(ActivityManager.class)).setMemoryInfo(memory);
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            NetworkInterface eth = EthernetStandIn.hostInterface("eth0");
            InterfaceAddress ipv4 = eth == null || !eth.isUp() ? null : EthernetStandIn.ipv4Of(eth);
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (ipv4 != null) {
                active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0,
                        true, NetworkInfo.State.CONNECTED);
                Shadows.shadowOf(cm).setActiveNetworkInfo(active);
                LinkProperties link = new LinkProperties();
                link.setInterfaceName(eth.getName());
                link.addLinkAddress(new LinkAddress(ipv4.getAddress(), ipv4.getNetworkPrefixLength()));
                Shadows.shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
            }
            ReflectionHelpers.setField(active, "mTypeName", ipv4 != null ? "ETHERNET" : "MOBILE");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
    }

    /** The recovery app's RecoveryService hears the starts meant for it, as on a device. */
    @Override
    public ComponentName startService(Intent service) {
        if (recovery != null && RECOVERY.equals(service.getComponent())) {
            recovery.onStartCommand(service, 0, ++recoveryStarts);
        }
        return super.startService(service);
    }

    /**
     * Port 18080 may still be held by a cloud another test run stops soon, or by a cloud that a user
     * runs alone (`java cloud.CloudServer 18080 DIR`): bounded retry, then the server uses the cloud
     * that holds the port.
     */
    public static synchronized void startCloud() {
        long deadline = System.currentTimeMillis() + 5_000;
        while (cloud == null) {
            try {
                cloud = CloudServer.start(18080, Files.createTempDirectory("cloud").toFile());
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    System.err.println("cloud stand-in: 127.0.0.1:18080 is taken (" + e + "), using the cloud that runs there");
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
