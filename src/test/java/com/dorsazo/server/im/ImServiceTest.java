package com.dorsazo.server.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import app.aidl.ImClient;
import app.aidl.ImServiceProxy;
import com.dorsazo.server.TestServerApp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ImServiceTest {

    /** An app registered with ImService hears the IM status change as the IM signs in to the cloud. */
    @Test
    public void imServiceTellsARegisteredAppTheImStatus() throws Exception {
        ImServiceProxy im = new ImServiceProxy();
        ShadowLooper.idleMainLooper();
        im.binder = Robolectric.buildService(ImService.class).create().get().onBind(new Intent());
        List<String> seen = new CopyOnWriteArrayList<>();
        class Client extends Binder implements ImClient {
            Client() {
                attachInterface(this, "com.dorsazo.server.aidl.IImClient");
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void onStatusChanged(String old, String now) {
                seen.add(now);
            }

            @Override
            public void onMessageReceived(String from, String msg) {
            }
        }
        im.registerClient(new Client());
        // the device gets a network with internet (as ImSessionTest gives it): the IM signs in
        for (long end = System.currentTimeMillis() + 25_000; !seen.contains("logined") && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(50);
        }
        assertTrue(seen + " " + app.im.ImManager.getInstance().state, seen.contains("logined"));
        assertEquals("logined", im.getVersion());
    }

}
