package app.shell;

import static org.junit.Assert.assertTrue;

import app.im.ImSessionTest;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The IM console: a shell line the cloud sends as a chat message runs, and the reply goes back over the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ImConsoleTest {

    private static boolean replied(CloudServer cloud, String prefix) throws Exception {
        return ImSessionTest.await(() -> cloud.chatReceived().stream().anyMatch(m -> ("cloud@" + cloud.xmppDomain()).equals(m.get("to"))
                && String.valueOf(m.get("body")).startsWith(prefix)), 10_000);
    }

    @Test(timeout = 60_000)
    public void chatLineRunsAndRepliesOverChat() throws Exception {
        ImSessionTest.loggedIn();
        CloudServer cloud = TestServerApp.cloud;
        String user = ImSessionTest.user();
        assertTrue(cloud.pushMessage(user, "dev:uptime"));
        assertTrue(cloud.chatReceived().toString(), replied(cloud, "system: "));
        // a known domain with an unknown command: the router's usage comes back as an error
        assertTrue(cloud.pushMessage(user, "dev:nosuch"));
        assertTrue(cloud.chatReceived().toString(), replied(cloud, "E: Unknown command: nosuch\n[dev]\n"));
    }
}
