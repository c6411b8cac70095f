package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import app.im.ImSessionTest;
import com.dorsazo.server.TestServerApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The cloud's "reboot_device" reboots through the on/off manager's rebooter and the ValbeRen power
 * module (Robolectric's PowerManager only records it); "start_autodebug" opens the autodebug app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class RebootAndAutoDebugCommandTest {
    @Test(timeout = 60_000)
    public void rebootDeviceAndStartAutoDebug() throws Exception {
        ImSessionTest.loggedIn();
        String user = ImSessionTest.user();

        // start_autodebug: the launcher activity of com.dorsazo.autodebug is started
        ComponentName debug = new ComponentName("com.dorsazo.autodebug", "com.dorsazo.autodebug.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(debug);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(debug, launcher);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(TestServerApp.cloud.pushCommand(user, "{\"cmd\":\"start_autodebug\"}"));
        Intent[] started = new Intent[1];
        assertTrue(ImSessionTest.await(() -> {
            for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
                if (debug.equals(i.getComponent())) started[0] = i;
            }
            return started[0] != null;
        }, 10_000));

        // reboot_device: power module code 3, which carries no reason
        ShadowPowerManager power = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class));
        assertEquals(0, power.getTimesRebooted());
        assertTrue(TestServerApp.cloud.pushCommand(user, "{\"cmd\":\"reboot_device\"}"));
        assertTrue(ImSessionTest.await(() -> power.getTimesRebooted() == 1, 10_000));
        assertNull(power.getRebootReasons().get(0));
    }
}
