package monitor;

import static org.junit.Assert.assertTrue;

import app.im.ImManager;
import app.screen3.ScreenManager;
import com.droidlogic.app.SystemControlManager;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The brightness schedule on a listed model (started as ServerApp starts it there): the screen's
 * brightness_policy from the cloud sets the backlight to the every-day period that holds now on the
 * device's clock (in a zone other than the cloud's), and
 * the `bright` dump shows it as the current config with a next check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class BrightScheduleTest {
    @Test
    public void periodOfNowDrivesBacklight() throws Exception {
        // the device's zone is not the cloud's (Shanghai): periods are wall-clock times of the device
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long hour = System.currentTimeMillis() / 3600_000L;
        String range = String.format("%02d:00:00-%02d:00:00", hour % 24, (hour + 2) % 24);
        ShadowBuild.setModel("Dorsazo_T963");
        BrightnessManager.getInstance().initAfter(ScreenManager.get());
        BootedServer.goOnline();
        TestServerApp.cloud.setData("get_screen_info", "[{\"screen_id\":7601,\"screen_key\":\"k-7601\",\"status\":\"bind\","
                + "\"deploy_info\":{\"brightness\":20,\"brightness_policy\":{\"time_start\":\"\",\"time_end\":\"\","
                + "\"every_day\":[{\"time_range\":\"" + range + "\",\"brightness\":60}]}}}]");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]");
        BootedServer.await(() -> SystemControlManager.getInstance().GetBacklight() == 60, 20_000);
        String dump = BootedServer.typeLine("bright");
        assertTrue(dump, dump.contains("Current config: 60") && dump.contains(" 60 | config") && !dump.contains("Next check: Non"));
    }
}
