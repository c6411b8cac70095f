package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ServiceManager;
import android.provider.Settings;
import app.console.BlockingConsole;
import com.dorsazo.prop.DeviceProp;
import com.dorsazo.prop.PropInterface;
import com.dorsazo.server.TestServerApp;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The booted server's own commands (default shell, the modules' dev commands and the earl/tester
 * domains), each typed as a line and answered with what it did, through the ValbeRen stand-in
 * and the cloud stand-in where the command reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ServerShellCommandsTest {
    private static final ExecutorService CONSOLE = Executors.newSingleThreadExecutor();

    /** Types line on a console while the main loop runs; the replies once the command is quiet. */
    static String type(String line) throws Exception {
        Future<String> f = CONSOLE.submit(() -> new BlockingConsole("c-boot", 300L, 8_000L).run(line));
        long end = System.currentTimeMillis() + 12_000;
        while (!f.isDone() && System.currentTimeMillis() < end) TestServerApp.runFor(20);
        return f.get();
    }

    @Test(timeout = 90_000)
    public void serverCommandsAnswerLines() throws Exception {
        TestServerApp.runFor(300);

        // ServerApp joins the tools of the console and the modules' commands
        String help = type("help");
        for (String cmd : new String[] {"system", "openapi", "console", "dns", "nc", "multicast", "net-usage", "eth-config",
                "wifi-config", "eth-enable", "stack", "upload", "tmpConfig"}) {
            assertTrue(cmd, help.contains("\n  " + cmd + ": "));
        }

        // default shell
        String info = type("info");
        assertTrue(info, info.startsWith("package: com.dorsazo.server\nversion: 1.0(1)\n"));
        assertTrue(info, info.contains("\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL + ", android 15 (35)"));
        String device = type("device");
        assertTrue(device, device.startsWith("model: " + Build.MODEL + "\n") && device.contains("\nsdk: 35\n"));
        assertEquals("E: no prop for this device: " + Build.MODEL, type("prop"));
        String env = type("netcore env");
        assertTrue(env, env.contains("baseUrls=[" + TestServerApp.cloud.baseUrl() + "]"));
        String scheduler = type("scheduler");
        assertTrue(scheduler, scheduler.startsWith("scheduler inited: true\n") && scheduler.contains("ValbeRenService: inited"));
        String history = type("history -c 3");
        assertTrue(history, history.matches("(?s)\\[server]\n(  \\d\\d:\\d\\d:\\d\\d c-boot: [^\n]+\n){3}.*"));
        assertTrue(history, history.contains(" c-boot: scheduler \n") && history.contains(" c-boot: history -c 3\n"));

        // system: the app life-limit rules and the manual force-stop with its kill record
        assertEquals("Rule set: com.example.kiosk = 60000ms", type("system set com.example.kiosk 60000"));
        assertTrue(type("system").contains("\n--- Rules (1) ---\n  com.example.kiosk = 60000ms\n"));
        assertEquals("Force-stop sent for com.example.kiosk (no active session)", type("system kill com.example.kiosk"));
        String kills = type("system history");
        assertTrue(kills, kills.matches("(?s)=== Kill history \\(last 50 of 1\\) ===\n.* com\\.example\\.kiosk#-1 ran 0s fg=false by manual-shell\n"));
        assertEquals("Rule removed: com.example.kiosk", type("system remove com.example.kiosk"));
        assertEquals("No such rule: com.example.kiosk", type("system remove com.example.kiosk"));

        // settings: read and written through the ValbeRen settings module
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("secure/shell_t <- 5", type("settings put secure shell_t 5"));
        assertEquals("5", Settings.Secure.getString(cr, "shell_t"));
        assertEquals("secure/shell_t = 5", type("dev:settings get secure shell_t"));
        assertEquals("secure/shell_t deleted", type("settings delete secure shell_t"));
        assertNull(Settings.Secure.getString(cr, "shell_t"));

        // dev shell commands of the monitors
        assertEquals("no monitored process", type("monitor"));
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals("system_server", type("monitor"));
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("no monitored process", type("monitor"));
        String block = type("media-block");
        assertTrue(block, block.contains("----block state----\n") && block.contains("Media block since boot: 0\n"));

        // earl and tester domains
        String eth = type("eth-enable");
        assertTrue(eth, eth.startsWith("Current state: enable: false, time: ") && eth.endsWith("History 0 records:\n"));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "dorsazo_mac", "02:00:00:00:00:09");
        assertEquals("clear mac error", type("tester:error clearMacError"));
        assertNull(Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), "dorsazo_mac"));

        // network config commands read the ValbeRen modules: this host's interface (eth0, else the first one up), the
        // networks WifiManager keeps and the TrafficStats counters
        NetworkInterface nif = NetworkInterface.getByName("eth0");
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) if (nif == null && n.isUp() && !n.isLoopback()) nif = n;
        String ip = "<null>/-1";
        for (InterfaceAddress a : nif == null ? List.<InterfaceAddress>of() : nif.getInterfaceAddresses())
            if (ip.startsWith("<") && a.getAddress() instanceof Inet4Address) ip = a.getAddress().getHostAddress() + "/" + a.getNetworkPrefixLength();
        assertEquals(nif == null ? "Current eth config:<null>" : "Current eth config:{static, ip:" + ip + ", gateway:<null>, dns:<>}", type("eth-config"));
        if (ip.startsWith("<")) {
            assertEquals("E: Config eth error: Current not connect eth:null", type("eth-config dhcp --noConfirm"));
        } else {
            // the device's active network is that ethernet link: a new config is shown and handed on, a confirm ends the rollback
            String set = type("eth-config static -ip 192.0.2.9");
            assertTrue(set, set.contains("Current eth config:{static, ip:" + ip + ", gateway:<null>, dns:<>}, please send")
                    && set.contains("New eth config: {static, ip:192.0.2.9/24, gateway:192.0.2.1, dns:192.0.2.1}"));
            assertEquals("confirm eth config", type("eth-config confirm"));
        }
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiConfiguration shop = new WifiConfiguration();
        shop.SSID = "\"shop\"";
        shop.preSharedKey = "\"secret12\"";
        shop.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int id = wifi.addNetwork(shop);
        assertEquals("Total 1 saved configs:\n  id: " + String.format("%2d", id) + ", bssid: null, ssid: \"shop\", key: [WPA_PSK]/\"secret12\", {dhcp}\n",
                type("wifi-config list"));
        // a new network is saved beside one that has no BSSID
        assertTrue(type("wifi-config save -ssid cafe -type psk -pass secret34 -mode dhcp --noConfirm").endsWith("\nSaved!"));
        assertTrue(type("wifi-config forget -id " + id).endsWith("\nforget succeed!"));
        String saved = type("wifi-config list");
        assertTrue(saved, saved.matches("Total 1 saved configs:\n  id: +\\d+, bssid: null, ssid: \"cafe\", key: \\[WPA_PSK]/\"secret34\", \\{dhcp}\n"));
        ShadowTrafficStats.setTotalRxBytes(3 << 20);
        ShadowTrafficStats.setTotalTxBytes(1 << 20);
        String usage = type("net-usage -dev eth --dev");
        assertTrue(usage, usage.endsWith("\nTOTAL|   4.00 mb,   3.00 mb,   1.00 mb| all network usage\n   -1|   4.00 mb,   3.00 mb,   1.00 mb| SYS unknown\n"));

        // pkg shows the package manager's state; prop shows the prop package's entry for this model once it is installed
        String pkg = type("pkg");
        assertTrue(pkg, pkg.startsWith("PkgManager inited: true\n") && pkg.endsWith("\nab install: none\n"));
        PackageInfo prop = new PackageInfo();
        prop.packageName = "com.dorsazo.prop";
        prop.applicationInfo = new ApplicationInfo();
        prop.applicationInfo.packageName = prop.packageName;
        prop.applicationInfo.metaData = new Bundle();
        prop.applicationInfo.metaData.putString("com.dorsazo.prop.impl", Props.class.getName());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(prop);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorsazo.prop")));
        TestServerApp.runFor(100);
        String props = type("prop");
        assertTrue(props, props.startsWith("device: null\nbrand:null\nmodel:" + Build.MODEL + "\nmanufacturer:null\nname:demo\n"));
        assertTrue(props, props.endsWith("\nmediaCodecVideoCount:3\nmediaPlayerVideoCount:2\nsupportRotate:true\nuseTextureForVideo:false"));

        // tmpConfig checks the display order property against SurfaceFlinger's and the display manager's ids:
        // with neither the property nor a SurfaceFlinger (none runs here) the ids don't match; a SurfaceFlinger
        // whose dump lists one display, id 0, at index 0
        assertTrue(type("tmpConfig checkDisplay").endsWith("E: Display ids not match"));
        ServiceManager.addService("SurfaceFlinger", new Binder() {
            @Override
            protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
                if (Arrays.asList(args).contains("--display-id")) pw.print("Display 0 (HWC display 0): port=0 displayName=\"demo\"\n");
            }
        });
        ShadowSystemProperties.override("sys.display.order", "0,");
        String order = type("tmpConfig checkDisplay");
        assertTrue(order, order.startsWith("display order: 0,\ndisplay ids from display manager: [0]\n"));
        assertTrue(order, order.endsWith("\nDisplay order matched"));
        ShadowSystemProperties.override("sys.display.order", "0");
        assertTrue(type("tmpConfig checkDisplay").endsWith("E: Display order not matched, change with:\n  earl:shell setprop persist.sys.display_order 0,"));
    }

    /** The prop package's list, as its PropImpl gives it: one entry for this model. */
    public static class Props implements PropInterface {
        @Override
        public List<DeviceProp> getPropList() {
            return List.of(new DeviceProp(null, null, null, "demo", Build.MODEL, "1", true, 2, 3));
        }
    }
}
