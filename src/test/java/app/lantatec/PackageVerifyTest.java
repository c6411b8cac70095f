package app.lantatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import adb.HomeResolver;
import adb.PackageInstallObserver;
import app.console.PackageInstallCmdTest;
import app.core.PkgVerifier;
import app.core.ServerState;
import app.core.VerfiyRecord;
import app.pkg3.PkgUpdateTest;
import com.dorsazo.server.TestServerApp;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Package verification on the booted server: PkgVerifier registers its callback with the ValbeRen
 * package module, each install the module is asked for is verified by the server's rules, the
 * verdict goes to the platform (verifyPendingInstall) and the history to `lantaTec`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PackageVerifyTest {

    private static boolean await(java.util.function.BooleanSupplier cond, long ms) throws Exception {
        return com.dorsazo.server.monitor.BootedServer.until(cond, ms);
    }

    private static void installed(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A server apk whose assets/env_name.txt names env, made by aapt. */
    private static File serverApk(String env) throws Exception {
        File dir = Files.createTempDirectory("srv").toFile();
        File assets = new File(dir, "assets");
        assets.mkdirs();
        Files.writeString(new File(assets, "env_name.txt").toPath(), env);
        return app.pkg3.PkgUpdateTest.aapt(dir, "package=\"com.dorsazo.server\" android:versionCode=\"9\"", "server.apk");
    }

    /** Installs apk through the program's ValbeRen client; returns the last verification record. */
    private static VerfiyRecord install(File apk) throws Exception {
        int before = PkgVerifier.getInstance().getRecordsCache().size();
        CompletableFuture<Integer> result = new CompletableFuture<>();
        PackageInstallObserver observer = new PackageInstallObserver() {
            @Override
            public void onInstallResult(int code, String packageName, String msg) {
                result.complete(code);
            }
        };
        assertTrue(HomeResolver.getInstance().installApk(Uri.fromFile(apk), observer.observer, 0x2, "com.dorsazo.server"));
        assertTrue(await(result::isDone, 10_000));
        assertEquals(1, (int) result.get());
        List<VerfiyRecord> records = PkgVerifier.getInstance().getRecordsCache();
        assertTrue(await(() -> records.size() > before, 5_000));
        return records.get(records.size() - 1);
    }

    @Test
    public void installsAreVerifiedByTheServersRules() throws Exception {
        assertTrue("callback registered", await(() -> PkgVerifier.verifierState.enabled, 10_000));
        assertTrue(PkgVerifier.getInstance().getVerifyEnabled());
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

        // a new package with no trust reason is refused
        VerfiyRecord fresh = install(PkgUpdateTest.makeApk("com.example.fresh", "1.0"));
        assertEquals("com.example.fresh install/2 false", fresh.getPkg() + " " + fresh.getInfo() + " " + fresh.getAllow());
        assertEquals(-1, pm.getVerificationResult(1));

        // `pm-install -forceByJordan` lets the console's own install of a new package through
        String url = TestServerApp.cloud.putFile("forced.apk",
                Files.readAllBytes(PkgUpdateTest.makeApk("com.example.forced", "1.0").toPath()));
        String reply = PackageInstallCmdTest.typeLine("pm-install -forceByJordan " + url, "installed!");
        assertTrue(reply, reply.contains("package com.example.forced installed!"));
        VerfiyRecord forced = PkgVerifier.getInstance().getRecordsCache().get(1);
        assertEquals("com.example.forced install-server-allow/2 true",
                forced.getPkg() + " " + forced.getInfo() + " " + forced.getAllow());
        assertEquals(1, pm.getVerificationResult(2));

        // an update by the installer that owns the package passes; a temp-blocked one is refused
        int uid = android.os.Process.myUid();
        installed("com.example.kiosk", uid);
        VerfiyRecord update = install(PkgUpdateTest.makeApk("com.example.kiosk", "2.0"));
        assertTrue(update.getInfo(), update.getAllow() && update.getInfo().startsWith("update/"));
        String block = PackageInstallCmdTest.typeLine("pkg blockInstall add com.example.kiosk", "temp block");
        assertTrue(block, block.contains("temp block pkgs after add: [com.example.kiosk]"));
        VerfiyRecord blocked = install(PkgUpdateTest.makeApk("com.example.kiosk", "2.0"));
        assertTrue(blocked.getInfo(), !blocked.getAllow() && blocked.getInfo().startsWith("update-temp-block/"));
        assertEquals(1, pm.getVerificationResult(3));
        assertEquals(-1, pm.getVerificationResult(4));

        // a server apk of another env than the running one (loopback) is refused unless that env was let through (console/env switch)
        VerfiyRecord otherEnv = install(serverApk("otherenv"));
        assertTrue(otherEnv.getInfo(), !otherEnv.getAllow() && otherEnv.getInfo().startsWith("update-env_loopback->otherenv/"));
        ServerState.serverManager.setEnv("otherenv");
        VerfiyRecord forcedEnv = install(serverApk("otherenv"));
        assertTrue(forcedEnv.getInfo(), forcedEnv.getAllow() && forcedEnv.getInfo().startsWith("update-env_loopback->otherenv-force/"));

        String dump = PackageInstallCmdTest.typeLine("lantaTec", "History");
        assertTrue(dump, dump.contains("Verify enabled: true") && dump.contains("History[6 records]")
                && dump.contains("[reject]: com.example.fresh, install/2"));
    }
}
