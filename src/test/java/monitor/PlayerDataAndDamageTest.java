package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import app.console.BlockingConsole;
import app.http.CallbackAdapter;
import app.im.ImSessionTest;
import app.pkg3.PkgUpdateTest;
import ashy.earl.valberen.standin.PackageManagerStandIn;
import com.dorsazo.server.TestServerApp;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * On a model the package-damage monitor supports: the cloud's "clear_ds_data" empties the player's
 * data through the ValbeRen package module, and "pm-damage test" makes the monitor find the target
 * package damaged until it reinstalls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerDataAndDamageTest.DamageModelApp.class)
public class PlayerDataAndDamageTest {
    /** The booted server on a model PackageDamageChecker checks. */
    public static class DamageModelApp extends TestServerApp {
        @Override
        public void onCreate() {
            ShadowBuild.setModel(PackageDamageChecker.SUPPORTED_MODELS[0]);
            super.onCreate();
        }
    }

    private static final ExecutorService CONSOLE = Executors.newSingleThreadExecutor();

    private static String type(String line) throws Exception {
        Future<String> f = CONSOLE.submit(() -> new BlockingConsole("c-boot", 300L, 8_000L).run(line));
        long end = System.currentTimeMillis() + 12_000;
        while (!f.isDone() && System.currentTimeMillis() < end) TestServerApp.runFor(20);
        return f.get();
    }

    @Test(timeout = 90_000)
    public void clearDataAndDamageCheck() throws Exception {
        // the player is installed with a data dir holding a file
        File dataDir = Files.createTempDirectory("player").toFile();
        File kept = new File(dataDir, "shared_prefs/player.xml");
        assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
        PackageInfo player = new PackageInfo();
        player.packageName = "com.dorsazo.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.dataDir = dataDir.getPath();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(player);

        ImSessionTest.loggedIn();
        assertTrue(TestServerApp.cloud.pushCommand(ImSessionTest.user(), "{\"cmd\":\"clear_ds_data\"}"));
        assertTrue(ImSessionTest.await(() -> dataDir.list().length == 0, 10_000));
        assertTrue(dataDir.isDirectory());

        // pm-damage test: the "im-" check finds the target damaged; while its recheck waits a
        // second test is dropped, and the command shows the count
        PackageDamageChecker checker = PackageDamageChecker.Companion.getInstance();
        assertEquals("damage triggered: 0", type("pm-damage test"));
        assertTrue(ImSessionTest.await(() -> checker.getDamageCount() == 1, 10_000));
        assertEquals("damage triggered: 1", type("pm-damage test"));

        // the third damaged check in a row reinstalls the target from its own apk through the
        // ValbeRen package module (delete, then install) and resets the count
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo target = new PackageInfo();
        target.packageName = PackageDamageChecker.TARGET_PACKAGES[0];
        target.applicationInfo = new ApplicationInfo();
        target.applicationInfo.packageName = target.packageName;
        target.applicationInfo.sourceDir = PkgUpdateTest.makeApk(target.packageName, "1.0").getPath();
        pm.installPackage(target);
        assertTrue(ImSessionTest.await(() -> checker.getDamageCount() == 0 && PackageManagerStandIn.installed().stream()
                .anyMatch(p -> p.packageName.equals(target.packageName)), 40_000));

        // a fix that fails checks again 10 s later, and that check's result frees the checker
        new CallbackAdapter(2, checker, PackageDamageChecker.class, "didFixed",
                "didFixed(Ljava/lang/String;Ljava/lang/Throwable;)V", 0, 25).invoke("install failed", null);
        assertTrue(checker.getPendingTask() != null);
        assertTrue(ImSessionTest.await(() -> checker.getPendingTask() == null, 20_000));
    }
}
