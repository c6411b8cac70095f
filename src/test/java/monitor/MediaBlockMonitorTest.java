package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.Log;
import app.ipc.DorsazoServerProxy;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.app.DorsazoServer;
import com.dorsazo.server.monitor.BootedServer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Media-server blocks on the booted server: a player reports its hangs through the debug module
 * (served while debug logging is on); past MEDIA_BLOCK_MAX_COUNT blocks, three minutes after boot,
 * the block log is collected and the reboot goes to the ValbeRen power module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MediaBlockMonitorTest.LateStartApp.class)
public class MediaBlockMonitorTest {
    /** The server started 4 minutes after the device booted (the loops' clock moves before they exist). */
    public static class LateStartApp extends TestServerApp {
        @Override
        public void onCreate() {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
            super.onCreate();
        }
    }

    private static void hang(IBinder debug) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.module.debug.IDebugModule");
        data.writeString("media-player-create");
        data.writeMap(Collections.singletonMap("stacks", "at Player.prepare"));
        debug.transact(2, data, reply, 0);
        reply.readException();
    }

    @Test(timeout = 90_000)
    public void blocksPastTheLimitAreCollectedAndRebootTheDevice() throws Exception {
        ShadowLog.setLoggable("all", Log.DEBUG);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.log"));
        TestServerApp.runFor(100);
        DorsazoServerProxy server = new DorsazoServerProxy();
        server.binder = Robolectric.buildService(DorsazoServer.class).create().get().onBind(new Intent());
        IBinder debug = server.getModule("debug");
        ShadowPowerManager power = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class));

        for (int i = 0; i < 5; i++) hang(debug); // MEDIA_BLOCK_MAX_COUNT
        BootedServer.await(() -> MediaBlockMonitor.getInstance().getBlockInfo().getBlockCount() == 5, 10_000);
        TestServerApp.runFor(500);
        assertEquals(0, power.getTimesRebooted());

        hang(debug);
        BootedServer.await(() -> power.getTimesRebooted() == 1, 30_000);
        assertNull(power.getRebootReasons().get(0));
        String log = new String(Files.readAllBytes(MediaBlockMonitor.getInstance().getLogFile().toPath()));
        assertTrue(log, log.contains("Media block since boot: 6") && log.contains("stage: media-player-create")
                && log.contains("stacks: at Player.prepare") && log.contains("===== dumpsys media.player ====="));
        String shown = BootedServer.typeLine("media-block");
        assertTrue(shown, shown.contains("Media block since boot: 6") && shown.contains("|media-player-create"));
    }
}
