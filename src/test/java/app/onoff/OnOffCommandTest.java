package app.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.dorsazo.data.OnOffs;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.ActivityPowerOff;
import com.dorsazo.server.monitor.BootedServer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The booted server's `onoff` command: an off range typed in sets the next power-on and opens the count-down. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class OnOffCommandTest {
    @Test
    public void typedOffRangeSetsNextPowerOnAndStartsCountDown() throws Exception {
        ShadowLooper.idleMainLooper();
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
        // typed times are wall-clock times of the device's zone
        f.setTimeZone(TimeZone.getDefault());
        long now = System.currentTimeMillis() / 1000 * 1000;
        long end = now + 2 * 3600_000L;
        String reply = BootedServer.typeLine("onoff add fixed " + f.format(now - 600_000) + " " + f.format(end) + " off");
        assertTrue(reply, reply.contains("OnOff Config after add: "));

        OnOffManager m = OnOffManager.Companion.getInstance();
        assertEquals(Boolean.FALSE, m.getSchedule().isOn());
        assertEquals(end, m.getNextOn().getTime());
        assertEquals("timed", m.getNextOn().getType());
        assertEquals(end, m.getImpl().getPowerOnTime());

        Intent started = null;
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ActivityPowerOff.class.getName())) started = i;
        }
        assertNotNull("count-down started", started);
        assertEquals(60, started.getIntExtra("count-down-seconds", 0));
        assertNotNull(started.getExtras().getBinder("ipc"));

        // every-month takes days 1-31
        String month = BootedServer.typeLine("onoff add every-month 15,08:00 15,09:30 on");
        assertTrue(month, month.contains("[month] ") && !month.contains("Wrong"));
        // a day that the month lacks is refused, typed once or yearly; every-week's 7 is Sunday
        String feb30 = BootedServer.typeLine("onoff test 2025/02/30-10:00:00");
        assertTrue(feb30, feb30.contains("Wrong test time"));
        String yearly = BootedServer.typeLine("onoff add every-year 02/30-08:00 02/30-09:00 on");
        assertTrue(yearly, yearly.contains("Wrong start format"));
        Calendar sunday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        sunday.setTimeInMillis(OnOffs.OnOff.Companion.parse(2, "7,08:00", "7,09:00", true).getStart());
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
        String state = BootedServer.typeLine("onoff");
        assertTrue(state, state.contains("Impl: ") && state.contains("console"));
    }
}
