package app.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import app.core.WakeLockHolder;
import com.dorsazo.server.R;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.ActivityPowerOff;
import com.dorsazo.server.monitor.BootedServer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A short off range on the booted server, from the count-down screen to the next power-on: the
 * screen's button powers off through the manager (a record; the fallback ScreenOnOff turns the
 * screen off and holds a wake lock for its power-on, at least 10 s later); SCREEN_OFF holds the "onoff" wake lock, SCREEN_ON
 * lets it go; the timer turns the schedule on at the range's end; the fallback's power-on finds
 * the screen off and asks for a reboot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class OnOffPowerOffTest {
    /** Types an off range from a minute ago to [untilMs] from now; returns the count-down screen it starts. */
    static Intent offRangeUntil(long untilMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BootedServer.typeLine("onoff"); // the shell is up
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis() / 1000 * 1000;
        BootedServer.typeLine("onoff add fixed " + f.format(now - 60_000) + " " + f.format(now + untilMs) + " off");
        Intent[] started = new Intent[1];
        BootedServer.await(() -> {
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivityPowerOff.class.getName())) started[0] = i;
            }
            return started[0] != null;
        }, 5_000);
        return started[0];
    }

    @Test
    public void offRangePowersOffThenTimerAndFallbackPowerOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        OnOffManager m = OnOffManager.Companion.getInstance();
        assertTrue(m.getImpl() instanceof ScreenOnOff);
        Intent started = offRangeUntil(8_000);

        Robolectric.buildActivity(ActivityPowerOff.class, started).setup().get().findViewById(R.id.btn_power_off).performClick();
        BootedServer.await(() -> m.getRecords().get(0).getEvent().equals("timed-power-off"), 5_000);
        assertTrue(m.getNextOn().getTime() - m.getRecords().get(0).getTime() >= 10_000);
        PowerManager.WakeLock powerOnLock = org.robolectric.util.ReflectionHelpers.getField(m.getImpl(), "wakeLock");
        assertTrue(powerOnLock.isHeld());

        // ScreenOnOff put the screen to sleep (through ValbeRen's power module)
        assertFalse(((PowerManager) app.getSystemService(Context.POWER_SERVICE)).isInteractive());
        WakeLockHolder locks = WakeLockHolder.FACTORY.getValue();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        BootedServer.await(() -> locks.getHolders().contains("onoff"), 2_000);

        BootedServer.await(() -> Boolean.TRUE.equals(m.getSchedule().isOn()), 10_000);
        BootedServer.await(() -> m.getRecords().get(0).getEvent().equals("reboot-power-off"), 12_000);
        assertEquals("mockPowerOn", m.getRecords().get(0).getInfo());
        assertTrue(!powerOnLock.isHeld() && m.getNextOn().getType().equals("reboot"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        BootedServer.await(() -> !locks.getHolders().contains("onoff"), 2_000);
    }
}
