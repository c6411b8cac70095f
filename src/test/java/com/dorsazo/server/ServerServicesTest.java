package com.dorsazo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import app.aidl.DorsazoServiceProxy;
import app.ipc.DorsazoServerProxy;
import com.dorsazo.server.app.DorsazoServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Each bound service of the booted server answers the first call of a client made as another app makes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ServerServicesTest {

    private static IBinder bind(Class<? extends Service> service) {
        ShadowLooper.idleMainLooper();
        Service s = Robolectric.buildService(service).create().get();
        return s.onBind(new Intent().setClassName("com.dorsazo.server", service.getName()));
    }

    @Test
    public void dorsazoServerGivesTheScreenModule() throws Exception {
        DorsazoServerProxy client = new DorsazoServerProxy();
        client.binder = bind(DorsazoServer.class);
        assertNotNull(client.getModule("screen"));
    }

    @Test
    public void mServiceAnswersGetState() throws Exception {
        DorsazoServiceProxy client = new DorsazoServiceProxy();
        client.binder = bind(MService.class);
        String state = null;
        for (long end = System.currentTimeMillis() + 10_000; state == null && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(50);
            state = client.getState();
        }
        assertEquals("loopback", state);
    }

    @Test
    public void openServiceGivesTheSystemModule() throws Exception {
        IBinder api = bind(OpenService.class);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.open_bridge.IApi");
        data.writeString("system");
        api.transact(1, data, reply, 0);
        reply.readException();
        assertNotNull(reply.readStrongBinder());
        reply.recycle();
        data.recycle();
    }
}
