package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;
import app.console.BlockingConsole;
import app.pkg2.AppUtils;
import com.dorsazo.server.TestServerApp;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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

    @Test(timeout = 60_000)
    public void serverCommandsAnswerLines() throws Exception {
        AppUtils.processName = "com.dorsazo.server";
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

        // dev shell commands of the monitors
        assertEquals("no monitored process", type("monitor"));
        String block = type("media-block");
        assertTrue(block, block.contains("----block state----\n") && block.contains("Media block since boot: 0\n"));

        // earl and tester domains
        String eth = type("eth-enable");
        assertTrue(eth, eth.startsWith("Current state: enable: false, time: ") && eth.endsWith("History 0 records:\n"));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "dorsazo_mac", "02:00:00:00:00:09");
        assertEquals("clear mac error", type("tester:error clearMacError"));
        assertNull(Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), "dorsazo_mac"));

        // network config commands read the ValbeRen modules (the stand-in's: no eth link, no saved wifi)
        assertEquals("Current eth config:<null>", type("eth-config"));
        assertEquals("E: Config eth error: Current not connect eth:null", type("eth-config dhcp --noConfirm"));
        assertEquals("Total 0 saved configs:\n", type("wifi-config list"));
        assertTrue(type("net-usage").startsWith("E: Unknown network: LinkInfo(networkType=unknow"));
    }
}
