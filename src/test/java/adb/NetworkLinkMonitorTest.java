package adb;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import app.pkg2.Broadcaster;
import ashy.earl.valberen.standin.NetworkManagementStandIn;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import ipc.NetworkManagementModuleProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The network link monitor of the booted server: a link change the network-management module
 * reports, while the network went away without a CONNECTIVITY_ACTION broadcast, makes the
 * network-change workaround mock the self network check (on the st-tx3288 models it serves).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class NetworkLinkMonitorTest {
    @Test
    public void linkDownUnseenByConnectivityIsMockedAsSelfNetworkCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManagementService nms = NetworkManagementService.getInstance();
        BootedServer.await(() -> nms.registered, 10_000);
        assertTrue(Broadcaster.getInstance().hasNetwork());
        ShadowBuild.setModel("st-tx3288-c1");
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ((NetworkManagementStandIn) ((NetworkManagementModuleProxy) nms.binder).remote).linkStateChanged("lo", false);
        String action = app.getPackageName() + ".action_self_network_check";
        BootedServer.await(() -> {
            for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
            return false;
        }, 10_000);
        BootedServer.await(() -> !Broadcaster.getInstance().hasNetwork(), 10_000);
    }
}
