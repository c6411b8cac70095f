package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import app.runtime.AppGlobals;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.LoginInfo;
import com.dorsazo.server.TestServerApp;
import dorsazo.client.KeyValueStore;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The "im_login_info" the server stored before it starts: info of the current env logs in at once
 * (before the device has a network to fetch new info); ImLoginInfoOtherEnvTest: info of another env.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImLoginInfoTest.StoredApp.class)
public class ImLoginInfoTest {
    /** TestServerApp with login info of user 4242 (a chat account of the cloud) stored before the server starts. */
    public static class StoredApp extends TestServerApp {
        String env() {
            return EnvInfo.Env.token("loopback", List.of(cloud.baseUrl()), List.of());
        }

        @Override
        public void onCreate() {
            AppGlobals.setAppContext(this);
            startCloud();
            cloud.setChatAccount("4242", "secret");
            KeyValueStore.getInstance().put("im_login_info", LoginInfo.Companion.serializer(), new LoginInfo(env(), "4242",
                    "secret", List.of(new LoginInfo.Server(cloud.xmppDomain(), "127.0.0.1", cloud.xmppPort()))));
            super.onCreate();
            // the link has no internet yet, so no new info is fetched (the booted device's ethernet link answers fast)
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        }
    }

    @Test(timeout = 60_000)
    public void storedInfoOfTheCurrentEnvLogsIn() throws Exception {
        ImManager im = ImManager.getInstance();
        assertTrue("state " + im.state, ImSessionTest.await(() -> im.state == 5, 20_000));
        assertEquals(1, TestServerApp.cloud.chatResources("4242").size());
    }
}
