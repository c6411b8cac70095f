package app.screen3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adb.WindowManagerHolder;
import app.im.ImManager;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * Rotation per model on the booted server: a portrait screen from the cloud is not rotated on a
 * model listed as fixed-orientation (Dorsazo_T963); `screen -f true` forces support and the
 * normal rotator turns the display (through ValbeRen's window module) to rotation 3, where its
 * check settles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ScreenRotationTest {
    @Test
    public void portraitRotatesOnlyWhereSupported() throws Exception {
        ShadowBuild.setModel("Dorsazo_T963");
        BootedServer.goOnline();
        TestServerApp.cloud.setData("get_screen_info", "[{\"screen_id\":7901,\"screen_key\":\"k-7901\",\"screen_name\":\"Door\","
                + "\"status\":\"bind\",\"display\":{\"v_or_h\":\"vertical\",\"reverse_rotate\":0,\"physical_rotate\":1}}]");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]");
        ScreenManager screen = ScreenManager.get();
        BootedServer.await(() -> screen.getScreenInfo() != null && screen.getScreenInfo().id == 7901, 20_000);
        assertTrue(screen.rotationStrategy instanceof NormalRotator);
        TestServerApp.runFor(1_000);
        WindowManagerHolder wm = WindowManagerHolder.getInstance();
        assertEquals(0, wm.getDisplayRotation());

        String forced = BootedServer.typeLine("screen -f true");
        assertTrue(forced, forced.contains("force support rotate: true"));
        BootedServer.await(() -> wm.getDisplayRotation() == 3, 5_000);
        NormalRotator normal = (NormalRotator) screen.rotationStrategy;
        BootedServer.await(() -> normal.pendingCheck == null, 3_000);
    }
}
