package app.netcore2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import app.console.BlockingConsole;
import app.console.DnsCmd;
import app.netcore.NetCore;
import app.netcore.NetCoreException;
import app.pkg2.AppUtils;
import app.runtime.AppGlobals;
import app.shell.ShellDomain;
import cloud.CloudServer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.TimeSyncInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The server's cloud client (NetCoreManager + NetCore) against the cloud stand-in on 18080, which
 * the device finds through assets/env.json. The netcore is process-wide, so it signs in once and
 * the tests share it. The shell's dns and ntp commands ask small answerers of the test on
 * 127.0.0.1:53 (UDP DNS, as the link's DNS server) and 127.0.0.1:123 (SNTP): the resolver and the
 * SNTP client use those ports, so the tests bind them (root, as CI runs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetCoreCloudTest {
    private static final String API_PATH = "/geo/api_digital_signage/json";
    private static CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        AppGlobals.INSTANCE.setApp(RuntimeEnvironment.getApplication());
        AppUtils.processName = "com.dorsazo.server";
        // A model with a preset did (no wifi MAC needed) on a network with internet.
        ShadowBuild.setModel("Lenovo_3399");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The link has an address and names 127.0.0.1 as its DNS server; a brand-a build (manifest
        // UMENG_CHANNEL) puts the link's DNS servers first.
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("10.0.2.15"), 24));
        link.addDnsServer(InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        Bundle meta = new Bundle();
        meta.putString("UMENG_CHANNEL", "brand-a");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData = meta;
        // Robolectric empties the main Looper between tests and its clock stands still, so the
        // main MessageLoop would wait for a wake message that is gone: send it again.
        ((app.job.LooperPump) AppGlobals.mainLoop().pump).handler.sendEmptyMessage(123456);
        if (cloud == null) {
            cloud = startOn18080();
            // the earl shell's dns and ntp commands, as ConsoleCommands and NtpManager.init register them
            ShellDomain.getOrCreateDomain("earl").addCmd(new DnsCmd(DnsCmd.Companion.getINFO(), null));
            NtpManager.getInstance().init();
            NetCoreManager m = NetCoreManager.getInstance();
            if (m.getEnvCache().peek() == null) {
                WifiMacFetcher.Companion.getInst().init();
                m.init();
            } else {
                // Another test class of this sandbox booted the netcore against its own cloud.
                await(() -> m.getFetchJob() == null, 20000);
                m.getUserCache().reset();
                m.refetch2();
            }
        }
        NetCoreManager m = NetCoreManager.getInstance();
        await(() -> m.getTokenCache().peek() != null && m.getFetchJob() == null, 20000);
        assertNotNull("signed in", m.getTokenCache().peek());
    }

    /** Lets a fetch still running finish here: its result comes back through the main loop, which each test resets. */
    @After
    public void tearDown() throws Exception {
        await(() -> NetCoreManager.getInstance().getFetchJob() == null, 20000);
    }

    /** env.json names 127.0.0.1:18080; another run on this machine may hold it for a while. */
    private static CloudServer startOn18080() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return CloudServer.start(18080, Files.createTempDirectory("cloud").toFile());
            } catch (java.net.BindException e) {
                if (i >= 60) throw e;
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopCloud() {
        if (cloud != null) cloud.stop();
        cloud = null;
        // The netcore outlives this class: leave no user or token of the stopped cloud behind.
        NetCoreManager.getInstance().getUserCache().reset();
        NetCoreManager.getInstance().getTokenCache().reset();
        NetCore.get().getTokenCache().invalidate();
        // and no main-loop wake that the next test's Looper reset would lose
        ((app.job.LooperPump) AppGlobals.mainLoop().pump).handler.sendEmptyMessage(123456);
        ShadowLooper.idleMainLooper();
    }

    /** Polls [cond] while running the main loop's posted work; bounded. */
    private static void await(BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Runs [work] on its own thread (the netcore refuses the main thread) while the main loop runs. */
    private static <T> T onWorker(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "test-worker").start();
        await(task::isDone, 25000);
        try {
            return task.get(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Object callApi(String method) throws Exception {
        return onWorker(() -> NetCore.get().getApi(API_PATH, method, "{\"k\":1}", json -> json, e -> false));
    }

    private static String lastAuthToken(String method) {
        List<Map<String, Object>> calls = cloud.calls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (method.equals(calls.get(i).get("method"))) {
                Map<?, ?> request = (Map<?, ?>) calls.get(i).get("request");
                return (String) ((Map<?, ?>) request.get("auth")).get("auth_token");
            }
        }
        return null;
    }

    @Test
    public void bootsFromEnvJsonThroughLookupRegisterAndSignIn() {
        NetCoreManager m = NetCoreManager.getInstance();
        assertEquals(Collections.singletonList(cloud.baseUrl()), m.getEnvCache().peek().getEnvList().get(0).getBaseUrls());
        for (String group : new String[]{"US", "GC", "CS", "NTP", "BLOCK", "UGCBE"}) {
            assertFalse(group, m.getLookupCache().peek().nodeOf(group).isEmpty());
        }
        String did = m.getClientInfoCache().peek().did;
        assertEquals(cloud.userIdOf(did), m.getUserCache().peek().userId);
    }

    @Test
    public void jsonRpcCallCarriesTheSignedInToken() throws Exception {
        String reply = (String) callApi("get_screen_info");
        assertTrue(reply, reply.contains("\"rst\":\"ok\""));
        assertEquals(NetCoreManager.getInstance().getTokenCache().peek().authToken, lastAuthToken("get_screen_info"));
    }

    @Test
    public void errorEnvelopeBecomesNetCoreException() throws Exception {
        cloud.failNext("get_screen_info", 500, "boom");
        try {
            callApi("get_screen_info");
            fail("expected the API error");
        } catch (NetCoreException e) {
            assertEquals(6, e.type);
            assertEquals(500, e.code);
            assertEquals("boom", e.msg);
        }
    }

    @Test
    public void revokedOrExpiredTokenSignsInAgainAndRetries() throws Exception {
        String before = NetCoreManager.getInstance().getTokenCache().peek().authToken;
        cloud.revokeTokens(); // 415
        callApi("get_screen_info");
        String second = lastAuthToken("get_screen_info");
        assertNotEquals(before, second);
        cloud.expireTokens(); // 416
        callApi("get_screen_info");
        assertNotEquals(second, lastAuthToken("get_screen_info"));
        // a token error on every node and retry ends in that error
        for (int i = 0; i < 10; i++) cloud.failNext("get_token_probe", 415, "Invalid auth token");
        try {
            callApi("get_token_probe");
            fail("expected the token error");
        } catch (NetCoreException e) {
            assertEquals(415, e.code);
        }
    }

    @Test
    public void knownDidGets414AndIsRestored() throws Exception {
        NetCoreManager m = NetCoreManager.getInstance();
        long userId = m.getUserCache().peek().userId;
        // Lost its stored user: register_client answers 414 for the known did.
        m.getUserCache().reset();
        m.getTokenCache().reset();
        m.refetch(false);
        await(() -> m.getTokenCache().peek() != null && m.getFetchJob() == null, 20000);
        assertNotNull(m.getUserCache().peek());
        assertEquals(userId, m.getUserCache().peek().userId);
    }

    @Test
    public void blockListBlocksTheApi() throws Exception {
        NetCoreManager m = NetCoreManager.getInstance();
        cloud.setBlockList("[{\"pkg\":\"\",\"version\":\"\",\"method\":\"get_weather\"}]");
        m.refetch(true);
        await(() -> m.isBlocked("get_weather"), 20000);
        try {
            callApi("get_weather");
            fail("expected the block");
        } catch (NetCoreException e) {
            assertEquals(26, e.code);
        }
        cloud.setBlockList("[]");
        m.refetch(true);
        await(() -> !m.isBlocked("get_weather"), 20000);
        assertTrue(((String) callApi("get_weather")).contains("\"rst\":\"ok\""));
    }

    @Test
    public void syncsTimeFromTheCloudsTimeUrl() throws Exception {
        TimeSyncInfo info = onWorker(() -> NetCore.get().syncTime(10000));
        assertEquals(cloud.baseUrl() + "/time", info.getSource());
        long cloudNow = info.getOffset() + SystemClock.elapsedRealtime();
        assertTrue(cloudNow + " vs " + System.currentTimeMillis(), Math.abs(cloudNow - System.currentTimeMillis()) < 3000);
    }

    @Test
    public void dnsTakesIpLiteralsAsIsAndKeepsResolvedHosts() throws Exception {
        DnsInfo literal = onWorker(() -> NetCore.get().resolveDns(5000, "127.0.0.1"));
        assertEquals(Collections.singletonList("127.0.0.1"), literal.getIps());
        DnsCache.INSTANCE.setHosts(Collections.singletonMap("cloud.test", "127.0.0.1"));
        List<InetAddress> first = onWorker(() -> NetCore.get().dnsLookup(5000, "cloud.test"));
        assertEquals("127.0.0.1", first.get(0).getHostAddress());
        // The override is gone, the netcore's own cache still answers.
        DnsCache.INSTANCE.setHosts(Collections.emptyMap());
        List<InetAddress> again = onWorker(() -> NetCore.get().dnsLookup(5000, "cloud.test"));
        assertEquals("127.0.0.1", again.get(0).getHostAddress());
    }

    /** A line typed in the shell (off the main thread, which keeps running); its replies. */
    private static String type(String line) throws Exception {
        return onWorker(() -> new BlockingConsole("h4", 300L, 15_000L).run(line));
    }

    /** A UDP socket on 127.0.0.1:port; another run on this machine may hold the port for a while. */
    private static DatagramSocket udp(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
            } catch (java.net.BindException e) {
                if (i >= 60) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Answers each datagram on [socket] with what [answer] makes of it, until closed. */
    private static void serve(DatagramSocket socket, java.util.function.Function<byte[], byte[]> answer) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    byte[] out = answer.apply(java.util.Arrays.copyOf(buf, in.getLength()));
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (java.io.IOException e) {
                    return;
                }
            }
        }, "test-udp-" + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** A DNS reply to an A query: the address [names] holds for the asked name (ttl 60), else NXDOMAIN. */
    private static byte[] dnsAnswer(byte[] q, Map<String, String> names) {
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (q[pos] != 0) {
            if (name.length() > 0) name.append('.');
            name.append(new String(q, pos + 1, q[pos], StandardCharsets.US_ASCII));
            pos += q[pos] + 1;
        }
        pos += 5; // the root label, QTYPE and QCLASS
        String ip = names.get(name.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);
        out.write(new byte[]{(byte) 0x81, (byte) (ip == null ? 0x83 : 0x80), 0, 1, 0, (byte) (ip == null ? 0 : 1), 0, 0, 0, 0}, 0, 10);
        out.write(q, 12, pos - 12);
        if (ip != null) {
            out.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
            for (String part : ip.split("\\.")) out.write(Integer.parseInt(part));
        }
        return out.toByteArray();
    }

    /** An SNTP server reply (mode 4, stratum 1) to [q] from a clock [skewMs] ahead of this one. */
    private static byte[] sntpAnswer(byte[] q, long skewMs) {
        byte[] out = new byte[48];
        out[0] = (byte) (3 << 3 | 4);
        out[1] = 1;
        System.arraycopy(q, 40, out, 24, 8); // originate = the client's transmit time
        long now = System.currentTimeMillis() + skewMs;
        long seconds = now / 1000 + 2208988800L;
        long fraction = (now % 1000) * 0x100000000L / 1000;
        for (int at : new int[]{32, 40}) {
            for (int i = 0; i < 4; i++) out[at + i] = (byte) (seconds >> (8 * (3 - i)));
            for (int i = 0; i < 4; i++) out[at + 4 + i] = (byte) (fraction >> (8 * (3 - i)));
        }
        return out;
    }

    @Test
    public void dnsCommandResolvesThroughTheLinksDnsServerAndHttpDns() throws Exception {
        Map<String, String> names = Map.of("signage.example.test", "192.0.2.7", "cdn.example.test", "198.51.100.9");
        HttpServer httpDns = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpDns.createContext("/d", ex -> {
            String dn = ex.getRequestURI().getQuery().replaceAll(".*dn=", "");
            byte[] body = (names.get(dn) + ",60").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(names.containsKey(dn) ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        httpDns.start();
        try (DatagramSocket dns = udp(53)) {
            serve(dns, q -> dnsAnswer(q, names));
            // NetCore's resolver: the link's server (UDP) comes before the presets on brand-a.
            String viaLink = type("dns signage.example.test");
            assertTrue(viaLink, viaLink.startsWith("Dns succeed: DnsInfo(domain='signage.example.test', ips=[192.0.2.7]"));
            assertTrue(viaLink, viaLink.endsWith("server=dns://127.0.0.1)"));
            String http = "http://127.0.0.1:" + httpDns.getAddress().getPort();
            String viaHttp = type("dns -s " + http + " cdn.example.test");
            assertTrue(viaHttp, viaHttp.startsWith("Dns succeed: DnsInfo(domain='cdn.example.test', ips=[198.51.100.9]"));
            assertEquals("E: dns failed: Dns response code error:404", type("dns -s " + http + " nosuch.example.test"));
        } finally {
            httpDns.stop(0);
        }
    }

    @Test
    public void ntpSyncCommandAsksTheGivenSntpServer() throws Exception {
        long skew = 3_600_000L;
        try (DatagramSocket ntp = udp(123)) {
            serve(ntp, q -> sntpAnswer(q, skew));
            String reply = type("ntp sync 127.0.0.1");
            Matcher m = Pattern.compile("^Synced: TimeSyncInfo\\(offset=(-?\\d+), accuracy=\\d+, source=ntp://127.0.0.1\\)$").matcher(reply);
            assertTrue(reply, m.matches());
            long serverNow = Long.parseLong(m.group(1)) + SystemClock.elapsedRealtime();
            assertTrue(reply, Math.abs(serverNow - System.currentTimeMillis() - skew) < 3000);
        }
    }

    @Test
    public void ntpSyncFlagSyncsTimeAndTakesTheZoneOfTheIp() throws Exception {
        // The zone is set through ValbeRen's alarm module: the stand-in is installed as on the device.
        android.app.Application app = RuntimeEnvironment.getApplication();
        standin.ValbeRenStandIn.install(app);
        adb.ValbeRenClient.getInstance().install(app);
        NtpManager ntp = NtpManager.getInstance();
        ntp.setLastSyncInfo(null);
        java.util.TimeZone before = java.util.TimeZone.getDefault();
        cloud.setTimeZone("Asia/Kolkata");
        try {
            String reply = type("ntp --sync");
            assertTrue(reply, reply.startsWith("Start sync time & time zone...\n"));
            await(() -> ntp.getLastSyncInfo() != null && !ntp.getDefaultZone().zoneInfos.isEmpty(), 20000);
            // applied through ValbeRen's alarm module
            assertEquals("Asia/Kolkata", java.util.TimeZone.getDefault().getID());
            String status = type("ntp");
            assertTrue(status, status.contains("Source: " + cloud.baseUrl() + "/time\n"));
            assertTrue(status, status.endsWith("\nexamplesign=> Asia/Kolkata, Asia/Kolkata, 0.0,82.5"));
        } finally {
            cloud.setTimeZone(null);
            java.util.TimeZone.setDefault(before);
        }
    }

    /** The client trusts the system CAs plus those of assets/cas (a loopback-only CA, for this), kept in files/cas. */
    @Test
    public void tlsTrustsTheCaOfAssetsCas() throws Exception {
        // A handshake waits for the device's time sync (as NtpManager.start runs it).
        NtpManager.getInstance().startNtpSync();
        await(() -> NtpManager.getInstance().getLastSyncInfo() != null, 20000);
        char[] pass = "loopback".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("loopback-tls.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
            String body = onWorker(() -> {
                try (Response r = NetCore.get().getHttpClient(30000).newCall(new Request.Builder().url(url).build()).execute()) {
                    return r.body().string();
                }
            });
            assertEquals("ok", body);
        } finally {
            https.stop(0);
        }
        java.security.cert.X509Certificate[] trusted = NetCore.get().getSslConfig().getAcceptedIssuers();
        assertTrue("kept in files/cas too", new File(NetCore.casDir, "loopback-ca.pem").isFile());
        assertTrue("system CAs too", trusted.length > 1);
        assertTrue(java.util.Arrays.stream(trusted).anyMatch(c -> c.getSubjectX500Principal().getName().equals("CN=Dorsazo loopback test CA")));
    }
}
