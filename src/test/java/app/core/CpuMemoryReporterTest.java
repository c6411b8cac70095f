package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;
import cloud.CloudServer;
import com.dorsazo.data.ScreenInfo;
import java.io.IOException;
import java.nio.file.Files;
import kotlinx.serialization.json.Json;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Guance CPU/memory report, its client led to the cloud stand-in: the fields arrive; a refusal throws. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CpuMemoryReporterTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
    }

    /** A client that sends every request to the stand-in, with its token query or [without]. */
    private OkHttpClient toStandIn(boolean without) {
        HttpUrl base = HttpUrl.get(cloud.baseUrl());
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl.Builder url = chain.request().url().newBuilder().scheme("http").host(base.host()).port(base.port());
            if (without) url.query(null);
            return chain.proceed(chain.request().newBuilder().url(url.build()).build());
        }).build();
    }

    @Test
    public void metricsReachTheEndpointWithTheirFieldsAndARefusalThrows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.INSTANCE.setApp(app);
        cloud = CloudServer.start(0, Files.createTempDirectory("cloud").toFile());
        ScreenManager.get().screenInfo = Json.Default.decodeFromString(ScreenInfo.Companion.serializer(),
                "{\"id\":7373,\"did\":\"did-7373\"}");
        CpuMemoryReporter reporter = new CpuMemoryReporter();
        reporter.reportMetrics(toStandIn(false));

        assertEquals(1, cloud.metrics().size());
        JSONObject m = new JSONArray(cloud.metrics().get(0)).getJSONObject(0);
        assertEquals("device", m.getString("measurement"));
        assertEquals("did-7373", m.getJSONObject("tags").getString("device_id"));
        assertEquals(7373, m.getJSONObject("tags").getLong("screen_id"));
        JSONObject f = m.getJSONObject("fields");
        for (String k : new String[]{"cpu", "cpu_user", "mem_used_percent"}) {
            double v = f.getDouble(k);
            assertTrue(k + "=" + v, v >= 0 && v <= 100);
        }
        assertTrue(f.has("load1") && f.has("uptime"));

        try {
            reporter.reportMetrics(toStandIn(true));
            fail("a refused post is a failed report");
        } catch (Exception e) { // IOException (Kotlin declares none)
            assertTrue(e.toString(), e instanceof IOException && e.getMessage().startsWith("401"));
        }
    }
}
