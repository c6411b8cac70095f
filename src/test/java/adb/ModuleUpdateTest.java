package adb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.pkg3.PkgUpdateTest;
import ashy.earl.valberen.ModuleInfo;
import ashy.earl.valberen.standin.PackageManagerStandIn;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The server's assets carry open_3.apk and module_156.apk (an asset package added to the app's
 * assets before the start, as a build would bundle them): at the start the open app is installed
 * through the ValbeRen installer (OpenApiManager) and ValbeRen, at 155, gets the newer module
 * (ModuleUpdater on the shell's connect).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModuleUpdateTest.BundledApp.class)
public class ModuleUpdateTest {
    static final byte[] MODULE = "module 156".getBytes(StandardCharsets.UTF_8);

    public static class BundledApp extends TestServerApp {
        @Override
        public void onCreate() {
            try {
                File dir = Files.createTempDirectory("bundle").toFile();
                File assets = new File(dir, "assets");
                assertTrue(assets.mkdirs());
                Files.copy(PkgUpdateTest.makeApk("com.dorsazo.open_module", "3.0").toPath(), new File(assets, "open_3.apk").toPath());
                Files.write(new File(assets, "module_156.apk").toPath(), MODULE);
                File pack = PkgUpdateTest.aapt(dir, "package=\"com.example.bundle\"", "bundle.apk");
                assertTrue(getAssets().addAssetPath(pack.getPath()) != 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void openAppInstalledAndValbeRenModuleUpdated() throws Exception {
        assertTrue("open app installed", BootedServer.until(() -> PackageManagerStandIn.installed().stream()
                .anyMatch(p -> p.packageName.equals("com.dorsazo.open_module")), 20_000));
        String done = "update magic shell module finish, result:" + ModuleInfo.stateToString(ModuleInfo.STATE_OK);
        assertTrue("module installed", BootedServer.until(() -> ShadowLog.getLogsForTag("ShellClient").stream()
                .anyMatch(l -> l.msg.equals(done)), 10_000));
        File kept = new File(RuntimeEnvironment.getApplication().getDir("valberen-modules", Context.MODE_PRIVATE), "module_156.apk");
        assertTrue("module kept", BootedServer.until(() -> kept.length() == MODULE.length, 5_000));
        assertArrayEquals(MODULE, Files.readAllBytes(kept.toPath()));
    }
}
