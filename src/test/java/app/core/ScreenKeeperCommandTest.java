package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Keep screen on, on the booted server: `screen-keeper keepOn true` makes a screen-off be recorded
 * (and the screen woken); `keepOn false` stops it with the console as the reason. The long-time
 * monitor keeps a screen-off for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ScreenKeeperCommandTest {
    @Test
    public void keepOnRecordsScreenOffUntilStopped() throws Exception {
        ScreenOnKeeper keeper = ScreenOnKeeper.Companion.getInstance();
        assertTrue(BootedServer.typeLine("screen-keeper keepOn true").contains("keep screen on enabled"));
        String on = BootedServer.typeLine("screen-keeper");
        assertTrue(on, on.contains("Stop status[start]"));
        int before = keeper.getHistory().size();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        BootedServer.await(() -> keeper.getHistory().size() == before + 1, 5_000);
        // the long-time monitor saw the screen go off: the test action keeps it for the next start
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("example.dev.mockLongTime"));
        BootedServer.await(() -> "true".equals(dorsazo.client.KeyValueStore.getInstance().get("longtime_last_screen_off")), 5_000);
        String shown = BootedServer.typeLine("screen-keeper");
        assertTrue(shown, shown.contains("Total " + (before + 1) + " records:") && shown.contains("topWindow: "));

        assertTrue(BootedServer.typeLine("screen-keeper keepOn false").contains("keep screen on disabled"));
        String off = BootedServer.typeLine("screen-keeper");
        assertTrue(off, off.contains("Stop status[stoped]: "));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestServerApp.runFor(300);
        assertEquals(before + 1, keeper.getHistory().size());
    }
}
