package app.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import app.im.ImManager;
import app.ipc.DorsazoServerProxy;
import com.dorsazo.data.OnOffs;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.app.DorsazoServer;
import com.dorsazo.server.monitor.BootedServer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The three sources of the booted server's schedule and its recomputing on clock changes: a typed
 * console on range (300s) gives way to the settings app's daily off (400s, through the "screen"
 * module), which gives way to the cloud's scheduling sheet (500s, fetched on screen_power_tm_changed);
 * a new time zone (TIMEZONE_CHANGED) moves every range off now, and TIME_SET back in the old zone
 * restores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class OnOffSourcesTest {
    /** How a wall-clock time of the device is stored: its fields read as Shanghai time. */
    private static long stored(long t) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(t);
        Calendar sh = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        sh.clear();
        sh.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        return sh.getTimeInMillis();
    }

    @Test
    public void higherSourceWinsAndClockChangesRecompute() throws Exception {
        OnOffManager m = OnOffManager.Companion.getInstance();
        BootedServer.goOnline();
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
        BootedServer.typeLine("onoff add fixed " + f.format(now - 3600_000) + " " + f.format(now + 7200_000) + " on");
        BootedServer.await(() -> "in-range/console".equals(m.getSchedule().getReason()), 5_000);

        // the settings app (the only package allowed) sets a daily off around now
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Binder.getCallingUid(), "com.dorsazo.settings");
        DorsazoServer server = Robolectric.buildService(DorsazoServer.class).create().get();
        DorsazoServerProxy proxy = new DorsazoServerProxy();
        proxy.binder = server.onBind(new Intent().setClassName("com.dorsazo.server", DorsazoServer.class.getName()));
        IBinder screen = proxy.getModule("screen");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
        data.writeTypedObject(new OnOffs("settings", Arrays.asList(new OnOffs.OnOff(stored(now - 1800_000), stored(now + 1800_000), 1, false))), 0);
        screen.transact(9, data, reply, 0);
        BootedServer.await(() -> "in-range/settings".equals(m.getSchedule().getReason()), 5_000);
        assertEquals(Boolean.FALSE, m.getSchedule().isOn());

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        TestServerApp.cloud.setData("get_screen_info", "[{\"screen_id\":7801,\"screen_key\":\"k-7801\",\"status\":\"bind\","
                + "\"deploy_info\":{\"on_off_policy\":{\"scheduling_sheet\":[{\"date\":\"" + day.format(now - 600_000)
                + "\",\"open_time\":\"" + time.format(now - 600_000) + "\",\"close_time\":\"" + time.format(now + 1200_000)
                + "\",\"business_open\":1}]}}}]");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"screen_power_tm_changed\"}]]");
        BootedServer.await(() -> "in-range/api".equals(m.getSchedule().getReason()), 20_000);
        assertEquals(Boolean.TRUE, m.getSchedule().isOn());

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now) + 6 * 3600_000, "Ahead6"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        BootedServer.await(() -> !m.getSchedule().getReason().startsWith("in-range"), 5_000);
        TimeZone.setDefault(zone);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        BootedServer.await(() -> "in-range/api".equals(m.getSchedule().getReason()), 5_000);
    }
}
