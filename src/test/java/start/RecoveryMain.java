package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import com.dorsazo.server_recovery.BootReceiver;
import com.dorsazo.server_recovery.RecoveryApp;
import com.dorsazo.server_recovery.RecoveryService;

/**
 * Boots the recovery app (RecoveryApp) under Robolectric, sends BOOT_COMPLETED to its BootReceiver, runs the
 * RecoveryService that the boot starts, gives it one server heartbeat (gap from the first argument, ms, default
 * 10000) and lets the clock run past the gap, printing the app's log lines and the services it starts.
 * Run from the project's root (Robolectric reads src/test/resources and target/res from there).
 */
public final class RecoveryMain {
    static long gap = 10_000L;

    public static void main(String[] args) {
        if (args.length > 0) {
            gap = Long.parseLong(args[0]);
        }
        // Log lines from the start on (RecoveryApp.onCreate included) go to stdout.
        System.setProperty("robolectric.logging", "stdout");
        Result result = new JUnitCore().run(Boot.class);
        for (Failure f : result.getFailures()) {
            System.out.println("FAILED: " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = RecoveryApp.class)
    public static class Boot {
        @Test
        public void run() {
            RecoveryApp app = (RecoveryApp) RuntimeEnvironment.getApplication();
            System.out.println("== recovery app booted: " + app.getClass().getName());
            app.registerReceiver(new BootReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
            System.out.println("== sending " + Intent.ACTION_BOOT_COMPLETED);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            System.out.println("== started service: " + started);
            if (started == null) {
                throw new AssertionError("BOOT_COMPLETED started no service");
            }
            // the ValbeRen app is installed as on a device; the shell client retries on the system's minute tick
            standin.ValbeRenStandIn.install(app);
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
            Robolectric.buildService(RecoveryService.class, started).create().startCommand(0, 1);
            System.out.println("== RecoveryService running; server heartbeat server_startup, keep_alive_gap " + gap);
            Intent beat = new Intent("server_startup").putExtra("server_pid", 4321).putExtra("keep_alive_gap", gap);
            Robolectric.buildService(RecoveryService.class, beat).create().startCommand(0, 2);
            System.out.println("== no more heartbeats; clock runs " + (2 * gap) + " ms");
            ShadowLooper.idleMainLooper(2 * gap, TimeUnit.MILLISECONDS);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("== started service: " + i);
            }
        }
    }
}
