package cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import app.im.ImManager;
import app.media.TimeParser;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The booted, signed-in server's `version`, `config` and `keep-service` commands, typed as lines:
 * each shows what the server fetched from the cloud stand-in or found among the installed apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ServerInfoCommandsTest {
    private static final String CORE = "dorsazo.server.permission.CORE_APP";

    /** A line that answers nothing: sent as BootedServer.typeLine sends it, then run a little. */
    private static void send(String line) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", line));
        TestServerApp.runFor(500);
    }

    @Test(timeout = 120_000)
    public void infoCommandsShowWhatTheServerHolds() throws Exception {
        BootedServer.goOnline();
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("get_screen_info", "[{\"screen_id\":7702,\"screen_key\":\"k-7702\",\"screen_name\":\"Hall\",\"status\":\"bind\"}]");
        cloud.setData("get_ds_func_config_info", "{\"last_version\":9,\"config_dict_list\":[{\"type\":\"hdmi_usb_control\",\"usb_enable\":1}]}");
        cloud.setData("chk_ds_release_version", "{\"playlist\":1700000000,\"bad\":\"x\"}");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"ds_func_config_ch\"}]]");

        // version: the screen's release versions (whole numbers only) with their time
        String want = "version info[7702], delay dispatch[false]:\nplaylist -> 1700000000("
                + TimeParser.formatTime(1700000000L * 1000) + ")\n";
        String[] version = {""};
        BootedServer.await(() -> {
            try {
                return (version[0] = BootedServer.typeLine("version")).contains(want);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 20_000);
        assertTrue(version[0], !version[0].contains("bad"));

        // config: the fetched config, then a debug config set (json only) and removed
        String stored = "Found 1 configs, version: 9\nhdmi_usb_control:\n{\"usb_enable\":1}\n";
        assertTrue(BootedServer.typeLine("config").endsWith("\n" + stored + "\n"));
        assertEquals("[config] value must be json: x", BootedServer.typeLine("config set k1 x").replaceFirst("#\\d+", "").trim());
        send("config set k1 {a:1}");
        String withDebug = BootedServer.typeLine("config");
        assertTrue(withDebug, withDebug.endsWith(stored + "\nFound 1 debug configs, version: 0\nk1:\n{a:1}\n\n"));
        send("config remove k1");
        assertTrue(BootedServer.typeLine("config").endsWith("\n" + stored + "\n"));

        // keep-service: an app installed with a service guarded by the core permission is kept bound
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.core";
        app.requestedPermissions = new String[] {CORE};
        ServiceInfo guarded = new ServiceInfo();
        guarded.packageName = app.packageName;
        guarded.name = "com.example.core.KeepService";
        guarded.permission = CORE;
        ServiceInfo open = new ServiceInfo();
        open.packageName = app.packageName;
        open.name = "com.example.core.OpenService";
        app.services = new ServiceInfo[] {guarded, open};
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.core")));
        String[] kept = {""};
        BootedServer.await(() -> {
            try {
                return (kept[0] = BootedServer.typeLine("keep-service")).contains("keep 1 service(s):\n");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10_000);
        assertTrue(kept[0], kept[0].contains("\n  com.example.core/.KeepService -> connected\n"));
    }
}
