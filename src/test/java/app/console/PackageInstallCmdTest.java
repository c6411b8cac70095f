package app.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import app.pkg3.PkgUpdateTest;
import ashy.earl.valberen.standin.PackageManagerStandIn;
import com.dorsazo.server.TestServerApp;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * `pm-install <url>` typed on the booted server downloads the apk and installs it through the
 * ValbeRen installer when it updates an installed package; a second one reuses the unchanged apk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PackageInstallCmdTest {

    /** Types line as the adb cmd broadcast does; returns the shell-adb replies once they hold [until] (10 s at most). */
    public static String typeLine(String line, String until) throws InterruptedException {
        int before = ShadowLog.getLogsForTag("shell-adb").size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", line));
        long deadline = System.currentTimeMillis() + 10_000;
        StringBuilder out = new StringBuilder();
        while (System.currentTimeMillis() < deadline && (out.length() == 0 || out.indexOf(until) < 0)) {
            TestServerApp.runFor(20);
            out.setLength(0);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("shell-adb");
            for (int i = before; i < logs.size(); i++) out.append(logs.get(i).msg).append('\n');
        }
        return out.toString();
    }

    @Test
    public void pmInstallUpdatesAnInstalledPackage() throws Exception {
        String url = TestServerApp.cloud.putFile("signage.apk",
                Files.readAllBytes(PkgUpdateTest.makeApk("com.example.signage", "4.1").toPath()));
        // 4.0 of com.example.signage is installed
        PackageInfo old = new PackageInfo();
        old.packageName = "com.example.signage";
        old.versionName = "4.0";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);

        String bad = typeLine("pm-install ftp://host/a.apk", "unsupported");
        assertTrue(bad, bad.contains("unsupported install url:ftp://host/a.apk"));
        String reply = typeLine("pm-install " + url, "installed!");
        assertTrue(reply, reply.contains("package com.example.signage installed!"));
        List<PackageInfo> installed = PackageManagerStandIn.installed();
        assertEquals(1, installed.size());
        assertEquals("com.example.signage", installed.get(0).packageName);
        assertEquals("4.1", installed.get(0).versionName);
        // the same url again: the kept apk is asked for with its ETag (If-None-Match) and reused
        String again = typeLine("pm-install " + url, "not changed");
        assertTrue(again, again.contains("Resource not changed, use local file..."));
    }

    /** An A/B ROM install that fails (no package at the url) frees the install slot. */
    @Test
    public void failedAbRomInstallFreesTheSlot() throws Exception {
        ShadowBuild.setModel("SHOWTOP_x86"); // an A/B device
        String failed = typeLine("pm-install --installRom http://127.0.0.1:18080/none.zip", "AB update[7]");
        assertTrue(failed, failed.contains("AB update[7]"));
        String abort = typeLine("pm-install abort", "install");
        assertTrue(abort, abort.contains("no ongoing install!"));
    }
}
