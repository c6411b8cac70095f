package adb;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The booted server's shell-state listener (ModeChangeListener mode 1): when the magic shell
 * connects again, a network check runs, and a network loss no CONNECTIVITY_ACTION told of is
 * mocked as the self network check (on the st-tx3288 models the workaround serves).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ShellConnectedNetworkCheckTest {
    @Test
    public void shellReconnectChecksTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ValbeRenClient client = ValbeRenClient.getInstance();
        BootedServer.await(() -> client.getState() == 3, 10_000);
        ShadowBuild.setModel("st-tx3288-c1");
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        client.unregister();
        client.register(app);
        String action = app.getPackageName() + ".action_self_network_check";
        BootedServer.await(() -> {
            for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
            return false;
        }, 10_000);
    }
}
