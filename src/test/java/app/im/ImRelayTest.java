package app.im;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.bridge.ImClient;
import app.bridge.IpcImImpl;
import app.bridge.MessageListener;
import app.bridge.OldImImpl;
import app.ipc.DorsazoServerProxy;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.app.DorsazoServer;
import com.dorsazo.server.im.ImService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import sorting.ActionBuilder;

/**
 * Other apps' IM through the booted server: an app's ImClient on the "im" module of
 * DorsazoServer (IpcImImpl) and an old one on ImService (OldImImpl) get the chat messages no
 * command took, and the app's sendMsg goes out through the server's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ImRelayTest {

    /** An app's ImClient whose messages land in [got], tagged. */
    private static ImClient client(String tag, List<String> got) {
        ImClient client = new ImClient();
        client.getStateListeners().add(new MessageListener() {
            @Override public void onStateChanged(int state) {}
            @Override public void onNewMsg(String from, String msg) { got.add(tag + " " + from + " " + msg); }
        });
        return client;
    }

    @Test(timeout = 60_000)
    public void appClientsGetRelayedMessagesAndSendThroughTheSession() throws Exception {
        ImSessionTest.loggedIn();
        CloudServer cloud = TestServerApp.cloud;
        String user = ImSessionTest.user();

        // the app's client, on the "im" module, as DorsazoServerClient hands it the server's binder;
        // the client side refuses the server's process: it is made as in another app's
        ShadowApplication.setProcessName("com.dorsazo.demoapp");
        ActionBuilder.serverClient();
        ShadowApplication.setProcessName("com.dorsazo.server");
        List<String> got = new CopyOnWriteArrayList<>();
        ImClient client = client("ipc", got);
        client.updateImpl("test");
        DorsazoServerProxy server = new DorsazoServerProxy();
        server.binder = Robolectric.buildService(DorsazoServer.class).create().get().onBind(new Intent());
        ((IpcImImpl) client.getImpl()).updateService(server);

        // an old client on ImService
        OldImImpl old = new OldImImpl();
        old.setListener(client("old", got).getMsgCallback());
        ImService service = Robolectric.buildService(ImService.class).create().get();
        old.asInterface2(service.onBind(new Intent()));
        TestServerApp.runFor(200);

        assertTrue(cloud.pushMessage(user, "hello apps"));
        String from = "cloud@" + cloud.xmppDomain();
        assertTrue(got.toString(), ImSessionTest.await(() -> got.contains("ipc " + from + " hello apps")
                && got.contains("old " + from + " hello apps"), 10_000));

        client.sendMsg("cloud", "hello cloud");
        assertTrue(ImSessionTest.await(() -> cloud.chatReceived().stream().anyMatch(m ->
                "hello cloud".equals(m.get("body")) && m.get("from").equals(user + "@" + cloud.xmppDomain() + "/signage-server")), 10_000));
    }
}
