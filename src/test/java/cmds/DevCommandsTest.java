package cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import app.console.BlockingConsole;
import app.pkg2.AppUtils;
import app.runtime.AppGlobals;
import app.shell.ShellDomain;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The dev shell's device and file commands, registered as ServerApp does, answering typed lines
 * with what they did (kv, env, uptime and exec are in app.shell.ShellCommandTest, settings in
 * app.shell.ServerShellCommandsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevCommandsTest {
    private static final ExecutorService SHELL = Executors.newSingleThreadExecutor();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppGlobals.setAppContext(app);
        ShellDomain ec = ShellDomain.get("dev");
        ShellDomain.start(ec, "dev", SHELL);
        ec.addCmd(new AppsCmd(AppsCmd.INFO));
        ec.addCmd(new ProcessCmd());
        ec.addCmd(new ServiceCmd(ServiceCmd.INFO));
        ec.addCmd(new ActivityCmd(ActivityCmd.INFO));
        ec.addCmd(new MemoryCmd());
        ec.addCmd(new ThreadCmd());
        ec.addCmd(new ClearupCmd(ClearupCmd.INFO));
        ec.addCmd(new StorageCmd());
        ec.addCmd(new ZipCmd(ZipCmd.INFO));
        ec.addCmd(new QueryCmd());
        ec.addCmd(new GcCmd(GcCmd.INFO));
        ec.addCmd(new NetCmd(NetCmd.INFO));
        ec.addCmd(new MonitorStateCmd(MonitorStateCmd.INFO));
    }

    private static String run(String line) {
        return new BlockingConsole("c-dev", 300L, 15_000L).run(line);
    }

    private void install(String pkg, int uid, boolean system) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = "2.1";
        p.setLongVersionCode(21);
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.uid = uid;
        p.applicationInfo.enabled = true;
        if (system) p.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        Shadows.shadowOf(app.getPackageManager()).installPackage(p);
    }

    /** apps, process, service, activity, memory, monitor-state, thread, net and gc show the device's state. */
    @Test
    public void deviceStateCommands() throws Exception {
        install("com.example.demo", 10099, false);
        install("com.example.sys", 1000, true);
        assertEquals("1 package(s):\ncom.example.demo 2.1(21) uid=10099\n", run("apps example"));
        assertEquals("2 package(s):\ncom.example.demo 2.1(21) uid=10099\ncom.example.sys 2.1(21) uid=1000 system\n",
                run("apps --all example"));

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo("com.example.demo", 4321, null);
        proc.uid = 10099;
        proc.importance = 125;
        Shadows.shadowOf(am).setProcesses(Collections.singletonList(proc));
        assertEquals("  pid|   uid|importance|name\n 4321| 10099|       125|com.example.demo\n", run("process demo"));

        ActivityManager.RunningServiceInfo svc = new ActivityManager.RunningServiceInfo();
        svc.service = new ComponentName("com.example.demo", "com.example.demo.Svc");
        svc.pid = 4321;
        svc.process = "com.example.demo";
        svc.started = true;
        svc.activeSince = SystemClock.elapsedRealtime() - 65_000;
        Shadows.shadowOf(am).setServices(Collections.singletonList(svc));
        assertEquals("1 service(s):\ncom.example.demo/.Svc pid=4321 process=com.example.demo started=true age=00:01:05.000\n",
                run("service demo"));

        assertEquals("Started: com.example.demo/.Main", run("activity start com.example.demo/.Main"));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.demo/.Main", started.getComponent().flattenToShortString());
        assertTrue(run("activity start bad").startsWith("E: No launcher activity: bad"));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 2L << 30;
        mi.availMem = 512L << 20;
        mi.lowMemory = true;
        Shadows.shadowOf(am).setMemoryInfo(mi);
        String mem = run("memory");
        assertTrue(mem, mem.startsWith("device: total 2.00 gb, avail 512.00 mb, threshold 0 bytes, low true\njava heap: used "));

        Shadows.shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 2)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        String state = run("monitor-state");
        assertTrue(state, state.startsWith("screen on: false\npower save: false\n"));
        assertTrue(state, state.contains("low memory: true\nbattery: 42/100, plugged 2, temperature 31.5"));

        CountDownLatch hold = new CountDownLatch(1);
        Thread sleeper = new Thread(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        }, "dev-cmd-sleeper");
        sleeper.setDaemon(true);
        sleeper.start();
        while (sleeper.getState() != Thread.State.WAITING) Thread.sleep(5);
        String threads = run("thread dev-cmd-sleeper");
        assertTrue(threads, threads.matches("1 thread\\(s\\):\n *\\d+\\|WAITING *\\|p 5\\|dev-cmd-sleeper \\(daemon\\)\n"));

        hold.countDown();
        String net = run("net");
        assertTrue(net, net.matches("(?s).*\nlo up: .*127\\.0\\.0\\.1/8\n.*"));
        assertTrue(run("gc").matches("gc: [\\d.]+ \\w+ -> [\\d.]+ \\w+"));
    }

    /** storage sizes the volumes and dirs, clearup frees the temp files, zip archives, query reads a provider. */
    @Test
    public void fileCommands() throws Exception {
        ShadowStatFs.registerStats("/data", 2560, 256, 256);
        File tmp = new File(app.getCacheDir(), "shell/old.bin");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), new byte[3000]);
        File cached = new File(app.getCacheDir(), "other.bin");
        Files.write(cached.toPath(), new byte[1000]);
        String storage = run("storage");
        assertTrue(storage, storage.startsWith("data (/data): free 1.00 mb / 10.00 mb\n"));
        assertTrue(storage, storage.endsWith("server cache: 3.91 kb"));

        assertEquals("Clear up finish, freed 2.93 kb", run("clearup"));
        assertFalse(tmp.exists());
        assertTrue(cached.exists());
        assertEquals("Clear up finish, freed 1000 bytes", run("clearup --all"));
        assertFalse(cached.exists());

        File dir = new File(app.getFilesDir(), "zipme");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        String zip = run("zip " + dir.getPath());
        assertTrue(zip, zip.startsWith("Zip finish: "));
        String path = zip.substring(zip.indexOf("[file ") + 6, zip.lastIndexOf(", "));
        try (ZipFile z = new ZipFile(path)) {
            String entry = Collections.list(z.entries()).get(0).getName();
            assertTrue(entry, entry.endsWith("a.txt"));
            assertEquals("hello", new String(z.getInputStream(z.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("E: Not found: /no/such", run("zip /no/such"));

        Files.write(new File(app.getFilesDir(), "q.txt").toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        assertEquals("1 row(s): _display_name|_size\nq.txt|5\n", run("query content://com.dorsazo.sfp/files/q.txt"));
    }
}
