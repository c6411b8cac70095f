package app.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import app.console.PackageInstallCmdTest;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server_recovery.RecoveryService;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Application app = RuntimeEnvironment.getApplication();
        // the recovery app runs (in this JVM: its start keeps a context) and its RecoveryService answers the bind
        logcollect.AnrCollector.start(app);
        ComponentName component = new ComponentName("com.dorsazo.server_recovery", "com.dorsazo.server_recovery.RecoveryService");
        Intent intent = new Intent().setPackage(component.getPackageName()).setClassName(component.getPackageName(), component.getClassName());
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                Robolectric.buildService(RecoveryService.class).create().get().onBind(intent));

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
