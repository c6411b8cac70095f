package app.onoff;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.ActivityPowerOff;
import com.dorsazo.server.monitor.BootedServer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A long off range on the booted server (its own run: the manager outlives a test's app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class OnOffLongOffTest {
    /** An off range of two days is a long-time-off: the count-down screen gives 300 s, not 60. */
    @Test
    public void longOffRangeCountsDownFiveMinutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        BootedServer.typeLine("onoff"); // the shell is up
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis() / 1000 * 1000;
        BootedServer.typeLine("onoff add fixed " + f.format(now - 60_000) + " " + f.format(now + 2 * 86_400_000L) + " off");
        Intent[] started = new Intent[1];
        BootedServer.await(() -> {
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivityPowerOff.class.getName())) started[0] = i;
            }
            return started[0] != null;
        }, 5_000);
        assertEquals(300, started[0].getIntExtra("count-down-seconds", 0));
    }
}
