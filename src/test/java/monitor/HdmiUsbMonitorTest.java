package monitor;

import android.content.Intent;
import android.net.Uri;
import app.im.ImManager;
import app.screen3.ScreenManager;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The HDMI/USB monitor of the booted server: an HDMI unplug is kept as an hdmi_flick report event;
 * a USB medium unmounted after a mount is reported to the cloud (report_app_status) with the
 * screen's key and the absent code (the mount itself: BootedReportsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class HdmiUsbMonitorTest {
    private static boolean reported(String code) {
        for (Map<String, Object> c : TestServerApp.cloud.calls()) {
            String p = String.valueOf(c.get("params"));
            if ("report_app_status".equals(c.get("method")) && p.contains(code) && p.contains("k-7801")) return true;
        }
        return false;
    }

    @Test
    public void hdmiUnplugAndUsbUnmountAreReported() throws Exception {
        BootedServer.goOnline();
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("get_screen_info", "[{\"screen_id\":7801,\"screen_key\":\"k-7801\",\"screen_name\":\"Hall\",\"status\":\"bind\"}]");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]");
        BootedServer.await(() -> ScreenManager.get().getScreenInfo() != null && ScreenManager.get().getScreenInfo().id == 7801, 20_000);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
        BootedServer.await(() -> {
            try {
                return BootedServer.typeLine("report").contains("hdmi_flick(com.dorsazo.server) -> ");
            } catch (Exception e) {
                return false;
            }
        }, 10_000);

        Uri usb = Uri.parse("file:///mnt/usb/sda1");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, usb));
        BootedServer.await(() -> reported("1200200000020001"), 10_000);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, usb));
        BootedServer.await(() -> reported("4200200000020001"), 10_000);
    }
}
