package app.netcore2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import app.netcore.NetCore;
import app.netcore.NetCoreException;
import app.pkg2.AppUtils;
import app.runtime.AppGlobals;
import cloud.CloudServer;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.TimeSyncInfo;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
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
 * the tests share it.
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
        // Robolectric empties the main Looper between tests and its clock stands still, so the
        // main MessageLoop would wait for a wake message that is gone: send it again.
        ((app.job.LooperPump) AppGlobals.mainLoop().pump).handler.sendEmptyMessage(123456);
        if (cloud == null) {
            cloud = startOn18080();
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
}
