package app.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Looper;
import app.console.PackageInstallCmdTest;
import com.dorsazo.server.TestServerApp;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The `recovery` command on the booted server reaches the recovery app's RecoveryService through
 * RecoveryServiceClient, which unbinds after a minute without use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class RecoveryServiceClientTest {

    private static long recoveryConnections(List<ServiceConnection> connections) {
        return connections.stream().filter(c -> c instanceof RecoveryConnection).count();
    }

    @Test
    public void recoveryLineBindsAndIdleUnbinds() throws Exception {
        // the recovery app runs beside the server (TestServerApp) and its RecoveryService answers the bind
        Application app = RuntimeEnvironment.getApplication();
        String reply = PackageInstallCmdTest.typeLine("recovery", "");
        assertTrue(reply, reply.contains("Total 0 records:") || reply.contains("No recovery history"));
        assertEquals(1, recoveryConnections(Shadows.shadowOf(app).getBoundServiceConnections()));
        String again = PackageInstallCmdTest.typeLine("recovery collect 3", "");
        assertTrue(again, again.contains("Invalid index: 3"));

        // a minute without use: the binding is released
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, recoveryConnections(Shadows.shadowOf(app).getUnboundServiceConnections()));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, recoveryConnections(Shadows.shadowOf(app).getUnboundServiceConnections()));
    }
}
