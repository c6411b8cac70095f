package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.screen3.ScreenManager;
import cloud.CloudServer;
import com.dorsazo.data.DiskInfo;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The booted server's disk monitor: a free-space change over 100 MB (or the first check) goes to
 * the cloud with the next screen_edit (sent 10 s after the change); smaller drifts do not. The
 * `disk` command lists the disks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class DiskMonitorTest {
    private static final long MB = 1024 * 1024;

    private static List<DiskInfo> data(long leftMb) {
        return Collections.singletonList(new DiskInfo("/data", 8000 * MB, leftMb * MB, 1000, 500));
    }

    private static List<String> edits(CloudServer cloud) {
        return cloud.calls().stream().filter(c -> "screen_edit".equals(c.get("method")))
                .map(c -> String.valueOf(((Map<?, ?>) c.get("params")).get("disk_info"))).filter(d -> !d.equals("null"))
                .distinct().collect(Collectors.toList());
    }

    /** Moves the main loop's clock past the 10 s edit delay, then waits (at most ms) for n disk infos sent. */
    private static List<String> sendEdits(CloudServer cloud, int n, long ms) throws Exception {
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + ms;
        while (edits(cloud).size() < n && System.currentTimeMillis() < end) TestServerApp.runFor(20);
        return edits(cloud);
    }

    @Test
    public void changeOver100MbIsSentWithTheNextScreenEdit() throws Exception {
        BootedServer.goOnline();
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("get_screen_info", "[{\"screen_id\":5,\"screen_key\":\"k5\",\"status\":\"bind\"}]");
        ScreenManager screen = ScreenManager.get();
        screen.requestScreenInfo("test");
        BootedServer.await(() -> screen.getScreenInfo() != null && screen.getScreenInfo().id == 5, 20_000);

        DiskMonitor disk = DiskMonitor.Companion.getInstance();
        disk.didCheckDisk(data(1000), null); // new disk
        List<String> sent = sendEdits(cloud, 1, 10_000);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("\"left_size\":" + 1000 * MB) && sent.get(0).contains("\"full_size\":" + 8000 * MB));

        disk.didCheckDisk(data(940), null); // under 100 MB, but the first check is reported once
        assertEquals(2, sendEdits(cloud, 2, 10_000).size());
        disk.didCheckDisk(data(910), null); // 90 MB from the last reported: nothing
        assertEquals(2, sendEdits(cloud, 3, 2_000).size());
        disk.didCheckDisk(data(899), null); // 101 MB from the last reported
        sent = sendEdits(cloud, 3, 10_000);
        assertEquals(3, sent.size());
        assertTrue(sent.get(2), sent.get(2).contains("\"left_size\":" + 899 * MB));

        // the `disk` command reads the disks now
        String shown = BootedServer.typeLine("disk");
        assertTrue(shown, shown.contains(android.os.Environment.getDataDirectory().getPath() + " -> ") && shown.contains("[inode:"));
        assertFalse(shown, shown.contains(" -> 0 bytes/0 bytes")); // the device's data partition is this machine's disk
        // a failed check schedules the next one
        if (disk.getCheckTask() != null) disk.getCheckTask().cancel();
        disk.setCheckTask(null);
        disk.didCheckDisk(null, new java.io.IOException("player down"));
        assertNotNull("next check scheduled", disk.getCheckTask());
    }
}
