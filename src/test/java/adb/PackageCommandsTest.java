package adb;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import app.console.PackageInstallCmdTest;
import com.dorsazo.server.TestServerApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import java.util.List;

/**
 * `pm-info` and `pm-uninstall` typed on the booted server: the uninstall goes through the ValbeRen
 * package module (HomeResolver.deletePackage) and the system's delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PackageCommandsTest {

    @Test
    public void pmInfoShowsAndPmUninstallRemovesAPackage() throws Exception {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.old";
        info.versionName = "5.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);

        String shown = PackageInstallCmdTest.typeLine("pm-info com.example.old no.such.pkg", "not exist");
        assertTrue(shown, shown.contains("com.example.old") && shown.contains("5.2") && shown.contains("no.such.pkg not exist!"));

        String missing = PackageInstallCmdTest.typeLine("pm-uninstall no.such.pkg", "not found");
        assertTrue(missing, missing.contains("Package [no.such.pkg] not found"));

        int before = ShadowLog.getLogsForTag("shell-adb").size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", "pm-uninstall com.example.old"));
        String reply = "";
        long end = System.currentTimeMillis() + 10_000;
        while (!reply.contains("uninstalled!") && System.currentTimeMillis() < end) {
            TestServerApp.runFor(20);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("shell-adb");
            reply = logs.subList(before, logs.size()).toString();
        }
        assertTrue(reply, reply.contains("Package [com.example.old] uninstalled!"));
        String done = PackageInstallCmdTest.typeLine("pm-info com.example.old", "not exist");
        assertTrue(reply + done, done.contains("com.example.old not exist!"));
    }
}
