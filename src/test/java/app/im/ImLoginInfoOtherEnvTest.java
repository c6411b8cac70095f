package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsazo.server.TestServerApp;
import dorsazo.client.KeyValueStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Stored "im_login_info" of another env is removed at the start and not used to log in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImLoginInfoOtherEnvTest.OtherEnvApp.class)
public class ImLoginInfoOtherEnvTest {
    public static class OtherEnvApp extends ImLoginInfoTest.StoredApp {
        @Override
        String env() {
            return "other-1";
        }
    }

    @Test(timeout = 60_000)
    public void storedInfoOfAnotherEnvIsRemoved() throws Exception {
        assertTrue(ImSessionTest.await(() -> KeyValueStore.getInstance().getString("im_login_info") == null, 10_000));
        assertEquals("no login started", 2, ImManager.getInstance().state);
        assertTrue(TestServerApp.cloud.chatResources("4242").isEmpty());
    }
}
