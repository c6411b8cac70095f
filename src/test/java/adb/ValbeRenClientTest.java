package adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;
import android.provider.Settings;

import app.openapi.PropertyWriter;

import ashy.earl.valberen.standin.ValbeRenStandInService;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.ValbeRenStandIn;
import app.media.DumpWriter;
import java.nio.file.Files;

/**
 * The ValbeRen client layer (ValbeRenClient, ServiceProxy, the module clients and their ipc
 * proxies) against the ValbeRen stand-in, connected as ServerApp connects it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValbeRenClientTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Binds the stand-in reporting version, then installs the client as ServerApp does. */
    private Application connect(int version) {
        Application app = RuntimeEnvironment.getApplication();
        if (ValbeRenClient.instance != null && ValbeRenClient.instance.registered) {
            ValbeRenClient.instance = null;
        }
        RuntimeModule.instance = null;
        SettingsModule.instance = null;
        SystemPropertiesModule.instance = null;
        FileModule.instance = null;
        HomeResolver.instance = null;
        PowerManagerModule.instance = null;
        ActivityManagerHolder.instance = null;
        PhoneTelephonyModule.INST = null;
        ValbeRenStandIn.install(app, version);
        ValbeRenClient.getInstance().install(app);
        ShadowLooper.idleMainLooper();
        assertEquals(3, ValbeRenClient.getInstance().getState());
        assertEquals(version, ValbeRenClient.getInstance().getServiceVersion());
        return app;
    }

    private static void installValbeRenPackage(Application app, int flags) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "ashy.earl.valberen";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.enabled = true;
        pkg.applicationInfo.flags = flags;
        Shadows.shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    private <T> T offMain(Callable<T> call) throws Exception {
        return worker.submit(call).get(20, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    @Test
    public void runtimeShellCommandReturnsItsOutput() throws Exception {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        RuntimeModule runtime = RuntimeModule.getInstance();
        String out = offMain(() -> runtime.runShellCommand("echo valberen-$((6*7))"));
        assertEquals("valberen-42\n", out);
        // The exit report removed the process from the module's table.
        assertEquals(0, runtime.processes.size());
        // A command that writes more to stderr than a pipe holds still ends, and so does its dump.
        String noisy = "head -c 1000000 /dev/zero | tr '\\0' e >&2; echo done";
        assertEquals("done\n", offMain(() -> runtime.runShellCommand(noisy)));
        File dump = tmp.newFile("dump.txt");
        offMain(() -> {
            DumpWriter writer = new DumpWriter(dump);
            writer.dumpCommand(noisy);
            writer.close();
            return null;
        });
        assertTrue(new String(Files.readAllBytes(dump.toPath())).contains("=====\ndone\n"));
    }

    @Test
    public void runtimeProcessReportsExitCode() throws Exception {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        RuntimeProcess p = RuntimeModule.getInstance()
                .startProcessWithArgs(new String[] {"sh", "-c", "echo oops >&2; exit 3"}, null, true);
        assertEquals("oops\n", offMain(() -> RuntimeModule.readStream(p.getInputStream())));
        assertEquals(3, (int) offMain(p::waitFor));
    }

    @Test
    public void settingsWriteIsReadBackThroughSettings() {
        Application app = connect(ValbeRenStandInService.DEFAULT_VERSION);
        SettingsModule settings = SettingsModule.getInstance();
        assertTrue(settings.putSetting(2, "valberen_test", "on"));
        assertEquals("on", Settings.Secure.getString(app.getContentResolver(), "valberen_test"));
        assertTrue(settings.putSetting(1, "screen_off_timeout", "60000"));
        assertEquals("60000", settings.getSetting(1, "screen_off_timeout"));
        settings.deleteSetting("screen_off_timeout");
        assertNull(Settings.System.getString(app.getContentResolver(), "screen_off_timeout"));
    }

    @Test
    public void systemPropertySetAndGet() {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        assertTrue(SystemPropertiesModule.getInstance().setProperty("persist.valberen.test", "1"));
        assertEquals("1", SystemProperties.get("persist.valberen.test"));
        // The open API's property read goes through the module (version 152 and later).
        assertEquals("1", new PropertyWriter("persist.valberen.test", "def", 0).invoke(""));
        // Any other mode writes.
        new PropertyWriter("persist.valberen.test", "2", 1).invoke("");
        assertEquals("2", SystemProperties.get("persist.valberen.test"));
    }

    @Test
    public void callGatedAboveServiceVersionActsAsDisconnected() {
        connect(151);
        SystemProperties.set("persist.valberen.gate", "set");
        assertFalse(ServiceProxy.isVersionAtLeast(152));
        assertTrue(ServiceProxy.isVersionAtLeast(151));
        // As with no connection: the given default, not the property.
        assertEquals("def", new PropertyWriter("persist.valberen.gate", "def", 0).invoke(""));
    }

    @Test
    public void fileModuleCreatesFileAndFixesPermission() throws Exception {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        File dir = tmp.getRoot();
        File file = new File(dir, "a/b/c.txt");
        FileModule files = FileModule.getInstance();
        assertTrue(files.createFile(file.getPath()));
        assertTrue(file.isFile());
        file.setReadable(false, false);
        assertTrue(files.fixPermission(file.getPath()));
        assertTrue(file.canRead());
        assertFalse(files.fixPermission(new File(dir, "missing").getPath()));
    }

    @Test
    public void packageModuleQueriesThePackageManager() {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        PackageInfo info = HomeResolver.getInstance().getPackageInfo(0, "ashy.earl.valberen");
        assertNotNull(info);
        assertEquals("ashy.earl.valberen", info.packageName);
        assertNull(HomeResolver.getInstance().getPackageInfo(0, "no.such.pkg"));
    }

    @Test
    public void packageInstallFailureReachesTheObserver() throws Exception {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
        PackageInstallObserver observer = new PackageInstallObserver() {
            @Override
            public void onInstallResult(int code, String packageName, String msg) {
                result.complete(code + " " + packageName);
            }
        };
        assertTrue(HomeResolver.getInstance().installApk(android.net.Uri.fromFile(new File("/tmp/x.apk")),
                observer.observer, 0x100002, "com.dorsazo.server"));
        // No apk at that path: INSTALL_FAILED_INVALID_APK.
        assertEquals("-2 null", result.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void powerWakeLockTakenAndReleased() throws Exception {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        PowerManagerModule power = PowerManagerModule.getInstance();
        assertTrue(((ipc.PowerManagerProxy) power.binder).acquireWakeLock(7L, "valberen-test"));
        android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(power.releaseWakeLock(7L));
        assertFalse(lock.isHeld());
        assertFalse(power.releaseWakeLock(7L));
    }

    @Test
    public void activityForceStop() {
        Application app = connect(ValbeRenStandInService.DEFAULT_VERSION);
        assertTrue(ActivityManagerHolder.getInstance().forceStop(app, "ashy.earl.valberen"));
    }

    @Test
    public void ntpClockSetThroughAlarmModule() {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        AlarmManagerHolder.instance = null;
        assertTrue(AlarmManagerHolder.getInstance().scheduleAlarm(1_700_000_000_000L));
    }

    @Test
    public void packageDeleteResultIsPostedToTheObserversLoop() throws Exception {
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        String[] result = new String[1];
        PackageDeleteObserver observer = new PackageDeleteObserver(app.runtime.AppGlobals.getMainScope()) {
            @Override
            public void onPackageDeleteResult(int code, String packageName, String log) {
                result[0] = code + " " + packageName;
            }
        };
        assertTrue(HomeResolver.getInstance().deletePackage("com.example.gone", observer.stub, 0, 0));
        long end = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // DELETE_FAILED_INTERNAL_ERROR: the stand-in deletes nothing.
        assertEquals("-1 com.example.gone", result[0]);
    }

    @Test
    public void phoneNumberThroughTelephonyModule() {
        Application app = connect(ValbeRenStandInService.DEFAULT_VERSION);
        Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(
                android.content.Context.TELEPHONY_SERVICE)).setLine1Number("+4930123");
        assertEquals("+4930123", PhoneTelephonyModule.getInstance().getPhoneNumber());
    }

    @Test
    public void envSettingsWrittenAndClearedThroughSettingsModule() {
        Application app = connect(ValbeRenStandInService.DEFAULT_VERSION);
        new app.core.MaintenanceTask("test", 2).run();
        String key = Settings.System.getString(app.getContentResolver(), "dorsazo_env_key");
        assertNotNull(key);
        assertFalse(Settings.System.getString(app.getContentResolver(), "dorsazo_env").isEmpty());
        new app.core.MaintenanceTask("", 2).run();
        assertNull(Settings.System.getString(app.getContentResolver(), "dorsazo_env_key"));
        assertNull(Settings.System.getString(app.getContentResolver(), "dorsazo_env"));
    }

    @Test
    public void moduleInstallAnswerAndDebugRefusal() throws Exception {
        Application app = connect(ValbeRenStandInService.DEFAULT_VERSION);
        File dex = tmp.newFile("module.dex");
        ValbeRenClient client = ValbeRenClient.getInstance();
        // The service's answer comes back: a module not newer than the service is a downgrade.
        assertEquals(ashy.earl.valberen.ModuleInfo.STATE_DOWNGRADE, (int) offMain(() ->
                ValbeRenClient.installModule(client, new ashy.earl.valberen.ModuleInfo.Builder().version(100)
                        .dex(dex, dex.length(), "module.dex").build())));
        // A debuggable shell app takes no module; the service is not asked.
        installValbeRenPackage(app, ApplicationInfo.FLAG_DEBUGGABLE);
        assertEquals(ashy.earl.valberen.ModuleInfo.STATE_CANT_INSTALL_ON_DEBUG_MODE, (int) offMain(() ->
                ValbeRenClient.installModule(client, new ashy.earl.valberen.ModuleInfo.Builder().version(200)
                        .dex(dex, dex.length(), "module.dex").build())));
    }

    @Test
    public void taskQueuedBeforeConnectionRunsOnConnect() {
        ValbeRenClient.instance = null;
        int[] runs = new int[1];
        ServiceProxy.onReady(() -> runs[0]++);
        assertEquals(0, runs[0]);
        connect(ValbeRenStandInService.DEFAULT_VERSION);
        assertEquals(1, runs[0]);
        ServiceProxy.onReady(() -> runs[0]++);
        assertEquals(2, runs[0]);
    }

    @Test
    public void modulesLoseAndRegainTheServiceWithTheConnection() {
        Application app = connect(ValbeRenStandInService.DEFAULT_VERSION);
        SettingsModule settings = SettingsModule.getInstance();
        ValbeRenClient client = ValbeRenClient.getInstance();
        client.getBindCallback().onServiceDisconnected(ValbeRenStandIn.COMPONENT);
        assertEquals(1, client.getState());
        assertFalse(ServiceProxy.isVersionAtLeast(1));
        assertFalse(settings.putSetting(2, "valberen_test", "off"));
        // The system binds again: the registered module gets its binder back.
        client.getBindCallback().onServiceConnected(ValbeRenStandIn.COMPONENT,
                new ValbeRenStandInService(app, 150));
        assertEquals(150, client.getServiceVersion());
        assertTrue(settings.putSetting(2, "valberen_test", "off"));
        assertEquals("off", Settings.Secure.getString(app.getContentResolver(), "valberen_test"));
    }

    @Test
    public void notConnectedWhenServiceAppMissing() {
        Application app = RuntimeEnvironment.getApplication();
        ValbeRenClient.instance = null;
        SettingsModule.instance = null;
        ValbeRenClient.getInstance().install(app);
        ShadowLooper.idleMainLooper();
        assertEquals(4, ValbeRenClient.getInstance().getState());
        assertEquals(0, ValbeRenClient.getInstance().getActiveCount());
        assertFalse(SettingsModule.getInstance().putSetting(1, "screen_off_timeout", "1"));
    }
}
