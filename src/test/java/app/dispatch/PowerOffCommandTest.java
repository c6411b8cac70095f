package app.dispatch;

import static org.junit.Assert.assertTrue;

import android.os.PowerManager;
import app.im.ImSessionTest;
import com.dorsazo.server.TestServerApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cloud's "power_off" puts the screen to sleep through the ValbeRen power module. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PowerOffCommandTest {
    @Test(timeout = 60_000)
    public void powerOffTurnsTheScreenOff() throws Exception {
        ImSessionTest.loggedIn();
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        assertTrue(power.isInteractive());
        assertTrue(TestServerApp.cloud.pushCommand(ImSessionTest.user(), "{\"cmd\":\"power_off\"}"));
        assertTrue(ImSessionTest.await(() -> !power.isInteractive(), 10_000));
    }
}
