package com.dorsazo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import app.tunnel.service.TunnelConfig;
import app.tunnel.service.TunnelServiceStub;
import ashy.earl.libtunnel.TunnelService;
import ashy.earl.libtunnel.TunnelStatusInfo;
import com.dorsazo.server.netcore.TimezoneService;
import com.dorsazo.server.util.ServerFileProvider;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import app.aidl.DorsazoServiceProxy;
import app.ipc.DorsazoServerProxy;
import com.dorsazo.server.app.DorsazoServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import monitor.IntentFirewallWhitelist;
import org.robolectric.Shadows;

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
        // the device id is the client's did, as the old netcore client checks it against its own
        String did = null;
        for (long end = System.currentTimeMillis() + 10_000; did == null && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(50);
            did = client.getDeviceId();
        }
        assertEquals(app.netcore2.NetCoreManager.getInstance().getClientInfo().did, did);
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

    /**
     * The zone lookup answers a call from another app's binder thread (no zone page is reachable
     * here: no zone), and the service's own process ends 5 s after the wait.
     */
    @Test
    public void timezoneServiceAnswersThenEndsItsProcess() throws Exception {
        IBinder tz = bind(TimezoneService.class);
        ExecutorService binderThread = Executors.newSingleThreadExecutor();
        Future<Integer> zoneMarker = binderThread.submit(() -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("com.dorsazo.netcore.IWebViewTimezone");
            data.writeLong(1_000);
            tz.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt();
        });
        for (long end = System.currentTimeMillis() + 10_000; !zoneMarker.isDone() && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(20);
        }
        binderThread.shutdown();
        assertEquals(0, (int) zoneMarker.get(1, TimeUnit.SECONDS));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowLooper.idleMainLooper(6_100, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** One call to TunnelService's binder; arg is the config (start) or the local port (stop, status). */
    private static Parcel tunnelCall(IBinder tunnel, int code, Object arg) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(TunnelServiceStub.DESCRIPTOR);
        if (arg instanceof TunnelConfig) {
            data.writeInt(1);
            ((TunnelConfig) arg).writeToParcel(data, 0);
        } else if (arg != null) {
            data.writeString((String) arg);
        }
        tunnel.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }

    /** A tunnel to a proxy on loopback starts, reports and stops (its connection closed); one to a closed port is refused. */
    @Test
    public void tunnelStartsReportsAndStopsThroughTunnelService() throws Exception {
        IBinder tunnel = bind(TunnelService.class);
        int closed;
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String at = "127.0.0.1:" + proxy.getLocalPort();
            assertEquals(1, tunnelCall(tunnel, 1, new TunnelConfig(at, "8022", "key", new String[] {"22:127.0.0.1:22"})).readInt());
            Socket peer = proxy.accept();
            peer.setSoTimeout(5_000);
            Parcel status = tunnelCall(tunnel, 3, "8022");
            assertEquals(1, status.readInt());
            assertEquals("Connected: " + at, new TunnelStatusInfo(status).toString());
            tunnelCall(tunnel, 2, "8022");
            assertEquals(-1, peer.getInputStream().read());
            assertEquals(0, tunnelCall(tunnel, 4, null).createStringArray().length);
            closed = proxy.getLocalPort();
        }
        assertEquals(0, tunnelCall(tunnel, 1, new TunnelConfig("127.0.0.1:" + closed, "8022", "key", new String[0])).readInt());
        assertEquals(0, tunnelCall(tunnel, 4, null).createStringArray().length);
    }

    /**
     * Another app reads a file of the server by its content uri; a uri climbing out of the roots is
     * refused. New firewall rules go to the system's install receiver as a broadcast of that uri.
     */
    @Test
    public void fileProviderServesFilesUnderItsRootsOnly() throws Exception {
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "config/ifw.xml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<rules/>");
        ProviderInfo info = app.getPackageManager().resolveContentProvider("com.dorsazo.sfp", PackageManager.GET_META_DATA);
        ServerFileProvider provider = Robolectric.buildContentProvider(ServerFileProvider.class).create(info).get();
        Uri uri = provider.getUriForFile(file);
        assertEquals("content://com.dorsazo.sfp/files/config/ifw.xml", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("<rules/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertThrows(SecurityException.class, () -> app.getContentResolver()
                .openInputStream(Uri.parse("content://com.dorsazo.sfp/files/..%2F..%2F..%2Fetc%2Fhostname")));

        // new firewall rules are handed to the system's install receiver as a broadcast of the file's uri
        assertTrue(new IntentFirewallWhitelist().updateConfig("<rules version=\"2\"/>"));
        Intent sent = null;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.UPDATE_INTENT_FIREWALL".equals(i.getAction())) sent = i;
        }
        assertEquals(uri, sent.getData());
    }
}
