package com.dorsazo.server.report;

import static com.dorsazo.server.report.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.netcore2.NtpManager;
import dorsazo.client.KeyValueStore;
import java.util.List;
import java.util.Map;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The uptime report: on the NTP sync after a new boot, the last boot's span reaches the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UptimeReporterTest {
    private SignedIn dev;

    @After
    public void tearDown() {
        if (dev != null) dev.cloud.stop();
    }

    @Test
    public void lastBootsSpanIsReportedAfterTheClockSync() throws Exception {
        dev = new SignedIn("{\"id\":6262}");
        KeyValueStore kv = KeyValueStore.Companion.getLazyValue().getValue();
        // what the previous boot left: its span, under another boot token
        kv.put("report_uptime_onoff", Uptime.Companion.serializer(), new Uptime(1765000000000L, 1765003600000L, "old-boot"));
        UptimeReporter reporter = UptimeReporter.Companion.getUptimeLazy().getValue();
        reporter.initAfter();
        await(reporter::isInited, 5000);
        NtpManager.getInstance().startNtpSync();

        await(() -> !dev.calls("report_screen_uptime").isEmpty(), 15000);
        Map<?, ?> p = (Map<?, ?>) dev.calls("report_screen_uptime").get(0).get("params");
        assertEquals(6262L, ((Number) p.get("screen_id")).longValue());
        List<?> spans = (List<?>) p.get("uptimes");
        assertEquals(1, spans.size());
        Map<?, ?> span = (Map<?, ?>) spans.get(0);
        assertEquals(1765000000L, ((Number) span.get("on")).longValue());
        assertEquals(1765003600L, ((Number) span.get("off")).longValue());
        assertEquals("old-boot", span.get("boot"));

        // once reported, the span leaves the kept history; this boot's span is kept as the last one
        kotlinx.serialization.KSerializer<List<Uptime>> history =
                BuiltinSerializersKt.ListSerializer(Uptime.Companion.serializer());
        await(() -> kv.get("report_uptime_history", history).isEmpty(), 5000);
        assertEquals(0, kv.get("report_uptime_history", history).size());
        Uptime now = kv.get("report_uptime_onoff", Uptime.Companion.serializer());
        assertNotEquals("old-boot", now.getBootToken());
        assertTrue(now.getPowerOffAt() > 1765003600000L);
    }
}
