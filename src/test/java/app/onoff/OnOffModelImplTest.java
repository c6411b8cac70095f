package app.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowBuild;

/**
 * The power backend OnOffSelector picks on a Dorsazo_S905_g9x booted server: WakeAlarmOnOff asks
 * the settings app for the power-on time, and the count-down's power-off is the system's shutdown
 * request; `onoff forceFallback` switches to ScreenOnOff and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OnOffModelImplTest.S905App.class)
public class OnOffModelImplTest {
    public static class S905App extends TestServerApp {
        @Override public void onCreate() {
            ShadowBuild.setModel("Dorsazo_S905_g9x");
            super.onCreate();
        }
    }

    @Test
    public void wakeAlarmSetsPowerOnAndShutsDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OnOffManager m = OnOffManager.Companion.getInstance();
        assertTrue(m.getImpl() instanceof WakeAlarmOnOff);
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis() / 1000 * 1000;
        BootedServer.typeLine("onoff add fixed " + f.format(now - 60_000) + " " + f.format(now + 3600_000) + " off");
        Intent request = null;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("com.android.settings.action.REQUEST_POWER_ON".equals(i.getAction())) request = i;
        }
        assertNotNull(request);
        assertEquals(now + 3600_000, request.getLongExtra("when", 0));

        Intent countDown = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPowerOff.class.getName(), countDown.getComponent().getClassName());
        Robolectric.buildActivity(ActivityPowerOff.class, countDown).setup().get().findViewById(R.id.btn_power_off).performClick();
        BootedServer.await(() -> {
            Intent i = Shadows.shadowOf(app).getNextStartedActivity();
            return i != null && "com.android.internal.intent.action.REQUEST_SHUTDOWN".equals(i.getAction())
                    && !i.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true);
        }, 5_000);

        assertTrue(BootedServer.typeLine("onoff forceFallback true").contains("New impl:关屏实现开关机"));
        assertTrue(m.getImpl() instanceof ScreenOnOff);
        assertTrue(BootedServer.typeLine("onoff forceFallback false").contains("New impl:s905g9x"));
    }
}
