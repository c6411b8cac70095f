package adb;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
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
 * The booted server's shell-state listeners (ModeChangeListener): when the magic shell connects
 * again, mode 1 runs a network check, and a network loss no CONNECTIVITY_ACTION told of is mocked as
 * the self network check (on the st-tx3288 models the workaround serves); mode 0 confirms immersive
 * mode (secure immersive_mode_confirmations) so its first-use hint never shows.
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

        Settings.Secure.putString(app.getContentResolver(), "immersive_mode_confirmations", null);
        client.unregister();
        client.register(app);
        String action = app.getPackageName() + ".action_self_network_check";
        BootedServer.await(() -> {
            for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
            return false;
        }, 10_000);
        BootedServer.await(() -> "confirmed".equals(Settings.Secure.getString(app.getContentResolver(), "immersive_mode_confirmations")), 5_000);
    }
}
