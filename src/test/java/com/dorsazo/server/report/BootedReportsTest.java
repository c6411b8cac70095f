package com.dorsazo.server.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import app.core.ThirdpartReportManager;
import app.im.ImManager;
import app.screen3.ScreenManager;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import dorsazo.client.KeyValueStore;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The booted server: a USB disk mounted sends the HDMI/USB status report; the `report` line shows
 * the event states and the last report; `3-report` shows and toggles the third-party reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class BootedReportsTest {

    private static Map<?, ?> lastCall(CloudServer cloud, String method) {
        Map<?, ?> found = null;
        for (Map<String, Object> c : cloud.calls()) if (method.equals(c.get("method"))) found = (Map<?, ?>) c.get("params");
        return found;
    }

    @Test
    public void usbStatusReportAndReportCommands() throws Exception {
        BootedServer.goOnline();
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("get_screen_info", "[{\"screen_id\":8801,\"screen_key\":\"k-8801\",\"status\":\"bind\"}]");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]");
        BootedServer.await(() -> ScreenManager.get().getScreenInfo() != null && ScreenManager.get().getScreenInfo().id == 8801, 20_000);

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/media_rw/h9usb")));
        BootedServer.await(() -> lastCall(cloud, "report_app_status") != null, 10_000);
        Map<?, ?> status = lastCall(cloud, "report_app_status");
        assertEquals("k-8801", status.get("screen_key"));
        assertEquals("1200200000020001", status.get("status_code"));
        assertEquals("com.dorsazo.server", status.get("app_name"));

        // an event to send now: once reported, the line shows its key emptied and it as the last report
        ReportManager.get().reportEvent("com.dorsazo.server", "h9_cmd", "{\"a\":1}", null, ReportManager.POLICY_NOW);
        String[] report = {""};
        BootedServer.await(() -> {
            try {
                report[0] = BootedServer.typeLine("report");
            } catch (Exception e) {
                return false;
            }
            return report[0].contains("h9_cmd(com.dorsazo.server) -> 0/0 bytes, policy: now, lastReport: ");
        }, 20_000);
        assertTrue(report[0], report[0].matches("(?s)\\[report#\\d+] -------- report state(,next \\d\\d:\\d\\d:\\d\\d\\.\\d+ later)? -------\n.*"));
        assertTrue(report[0], report[0].contains("-------- last report info -------\nlast report at: "));
        assertTrue(report[0], report[0].contains("\n[h9_cmd]\n{\"a\":1}\n"));

        // third-party reports: the status, enable (scheduled, and kept in the store), disable, an unknown name
        assertTrue(BootedServer.typeLine("3-report").contains("\nEnable list: []\n-------- reports -------\n"
                + "guance, enabled: false, scheduled: false, gap: 10000ms\n-------- history -------\nempty\n"));
        KeyValueStore store = ThirdpartReportManager.Companion.getCacheKeys().getValue().getStore();
        String on = BootedServer.typeLine("3-report enable guance");
        assertTrue(on, on.contains("inited: true\nEnable list: [guance]\n") && on.contains("guance, enabled: true, scheduled: true"));
        assertEquals("guance", store.getString("thirdpart_report_enable_list"));
        String off = BootedServer.typeLine("3-report disable all");
        assertTrue(off, off.contains("guance, enabled: false, scheduled: false"));
        assertEquals("", store.getString("thirdpart_report_enable_list"));
        assertTrue(BootedServer.typeLine("3-report run nosuch").endsWith("] Unknown report: nosuch\n"));
    }
}
