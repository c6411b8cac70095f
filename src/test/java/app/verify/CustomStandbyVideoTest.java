package app.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import app.pkg3.PkgUpdateTest;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.server.monitor.ActivityUrgent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Urgent mode with no urgent content shows the standby video; the one in the assets of
 * com.dorsazo.custom is taken only when that package is signed with the expected certificate
 * (app.verify.PackageVerifier).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomStandbyVideoTest {

    private static String standbyVideo(Signature signature, File apk) {
        PackageInfo custom = new PackageInfo();
        custom.packageName = "com.dorsazo.custom";
        custom.signatures = new Signature[] {signature};
        custom.applicationInfo = new ApplicationInfo();
        custom.applicationInfo.packageName = custom.packageName;
        custom.applicationInfo.sourceDir = custom.applicationInfo.publicSourceDir = apk.getPath();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(custom);
        PackageVerifier.instance.refresh();
        return Robolectric.buildActivity(ActivityUrgent.class).setup().get().mVideoView.dataSource;
    }

    @Test
    public void standbyVideoFromTheTrustedCustomPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.setAppContext(app);
        // the custom package, its assets holding a standby video
        File dir = Files.createTempDirectory("custom").toFile();
        File assets = new File(dir, "assets");
        assertTrue(assets.mkdirs());
        Files.write(new File(assets, "dorsazo-default.mp4").toPath(), new byte[] {0});
        File pack = PkgUpdateTest.aapt(dir, "package=\"com.dorsazo.custom\"", "custom.apk");

        ScreenManager screen = ScreenManager.get();
        screen.screenInfo = new ScreenInfo("", "", 1L, "", "", "", "", 0L, ScreenInfo.ORIENTATION_LANDSCAPE, false,
                0L, "", true, 0L, false, false, Collections.emptyList(), 1, 1);
        screen.setDebugConfig("urgent_play_flag", "{\"enable\":1}");
        ShadowLooper.idleMainLooper();

        // another signer: only the system's standby video counts, and this machine has none
        assertEquals(null, standbyVideo(new Signature("0102"), pack));
        assertEquals("assets://com.dorsazo.custom/dorsazo-default.mp4", standbyVideo(PackageVerifier.expectedSignature, pack));
    }
}
