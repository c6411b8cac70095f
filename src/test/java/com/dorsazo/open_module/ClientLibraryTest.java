package com.dorsazo.open_module;

import static example.ExampleApp.offMain;
import static example.ExampleApp.typeLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.DeviceApiImpl;
import android.os.PowerManager;
import android.provider.Settings;
import ashy.earl.common.util.ServiceBroker;
import com.dorsazo.api.AsyncResult;
import com.dorsazo.api.CmdHandler;
import com.dorsazo.api.DebugApi;
import com.dorsazo.api.ExecuteException;
import com.dorsazo.api.OpenRemoteShell;
import com.dorsazo.api.SystemApi;
import com.dorsazo.server.TestServerApp;
import example.ExampleApp;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The client library (003) as another app uses it, against the booted server's OpenService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ClientLibraryTest {
    private Application app;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        ExampleApp.installServer(app);
    }

    private DorsazoApiBroker connected() throws Exception {
        DorsazoApiBroker broker = new DorsazoApiBroker();
        assertTrue(broker.init(app));
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(50);
            if (broker.getApiBinder("system", 0) != null) return broker;
        }
        throw new AssertionError("not connected, state " + broker.getState());
    }

    /** A listener added to the broker is told when it connects. */
    @Test
    public void brokerListenerIsToldOfTheConnection() throws Exception {
        typeLine("help"); // the shell is up
        DorsazoApiBroker broker = new DorsazoApiBroker();
        List<Integer> states = new CopyOnWriteArrayList<>();
        broker.addServiceListener(states::add);
        assertTrue(broker.init(app));
        for (long end = System.currentTimeMillis() + 10_000; !states.contains(ServiceBroker.STATE_CONNECTED)
                && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(50);
        }
        assertTrue(states.toString(), states.contains(ServiceBroker.STATE_CONNECTED));
        broker.teardown();
    }

    /** A debug command that answers "name: args". */
    private static DebugApi.ICmdHandler answering(DebugApi debug, String name) {
        return new DebugApi.ICmdHandler() {
            @Override
            public DebugApi.CmdInfo getInfo() {
                return new DebugApi.CmdInfo(name, "answers", name + " <words>");
            }

            @Override
            public void handleCmd(String consoleId, String cmd, String[] params) {
                debug.postCmdResult(consoleId, cmd, new DebugApi.Data(false, cmd + ": " + String.join(",", params), null, null, null));
            }
        };
    }

    /**
     * The server lets this app own shell domain "demo"; a command the app registers answers a
     * typed line, and so does one registered after the app tore its broker down and made another.
     */
    @Test
    public void registeredCommandAnswersTypedLine() throws Exception {
        typeLine("help"); // the shell is up (the booting server is busy going online)
        String enabled = typeLine("openapi shell enable " + pkg + " demo");
        assertTrue(enabled, enabled.contains("demo -> " + pkg));
        DorsazoApiBroker broker = connected();
        DebugApi debug = broker.getApi("debug");
        assertTrue(debug.registerCmdHandler(answering(debug, "hello")));
        String reply = typeLine("demo hello world bob");
        assertTrue(reply, reply.contains("hello: world,bob"));

        broker.teardown();
        DebugApi again = connected().getApi("debug");
        assertTrue(again.registerCmdHandler(answering(again, "bye")));
        reply = typeLine("demo bye now");
        assertTrue(reply, reply.contains("bye: now"));

        // the remote shell: OpenRemoteShell's handlers run on its pool and post through the debug API
        OpenRemoteShell.get().init(again, 2);
        again.bindShell();
        OpenRemoteShell.get().registerHandler(new CmdHandler("sum", "Adds numbers", "sum <n>... [-times k]") {
            @Override
            public void handleCmd(RunContext ctx, Params params) {
                int sum = 0;
                for (String a : params.args) sum += Integer.parseInt(a);
                ctx.postRst("sum=" + sum * params.getInt("-times", 1));
            }
        });
        reply = typeLine("demo sum 1 2 -times 3 4");
        assertTrue(reply, reply.contains("sum=21"));
        reply = typeLine("demo sum --help");
        assertTrue(reply, reply.contains("sum: Adds numbers\nsum <n>... [-times k]"));
        reply = typeLine("demo sum x");
        assertTrue(reply, reply.contains("Command failed: For input string: \"x\""));
    }

    @Test
    public void screenCapWritesFileAndRefusesBlankPath() throws Exception {
        typeLine("openapi allow " + pkg);
        DeviceApiImpl api = new DeviceApiImpl();
        api.setup(app);
        connected();
        File out = new File(Files.createTempDirectory("cap").toFile(), "shot.jpg");
        offMain(() -> {
            api.system_screenCap(out.getPath());
            return null;
        });
        // the library makes the file and hands it to the server, which writes the picture the
        // system's screencap gives (the stand-in in stubs/bin)
        java.awt.image.BufferedImage shot = javax.imageio.ImageIO.read(out);
        assertEquals("64x36", shot.getWidth() + "x" + shot.getHeight());
        api.system_screenCap("   ");
        assertTrue(ShadowLog.getLogsForTag("DeviceApiImpl").stream()
                .anyMatch(l -> l.msg.startsWith("system_screenCap empty path")));
    }

    /** system_shutDown puts the screen to sleep and system_startUp wakes it, only for an allowed app. */
    @Test
    public void deviceApiSleepsAndWakesWhenAllowed() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        DeviceApiImpl api = new DeviceApiImpl();
        api.setup(app);
        connected();
        typeLine("openapi disallow " + pkg);
        offMain(() -> {
            api.system_shutDown();
            return null;
        });
        assertTrue(power.isInteractive());
        typeLine("openapi allow " + pkg);
        offMain(() -> {
            api.system_shutDown();
            return null;
        });
        assertFalse(power.isInteractive());
        offMain(() -> {
            api.system_startUp();
            return null;
        });
        assertTrue(power.isInteractive());
        // after teardown the next call connects again
        api.teardown();
        offMain(() -> {
            api.system_shutDown();
            return null;
        });
        assertFalse(power.isInteractive());
    }

    /** SystemApi calls through the "system" API: the MAC, system functions with their props, accessibility. */
    @Test
    public void systemApiCallsTakeEffect() throws Exception {
        typeLine("openapi allow " + pkg);
        SystemApi system = connected().getApi("system");
        String mac = offMain(system::getMac);
        assertTrue(mac, mac.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertTrue(offMain(() -> system.enableSystemFunction("usb", false)));
        assertFalse(offMain(() -> system.isSystemFunctionEnable("usb")));
        assertEquals("1", system.getProp("persist.sys.disableUsb", "x"));
        assertTrue(offMain(() -> system.enableSystemFunction("usb", true)));
        assertTrue(offMain(() -> system.isSystemFunctionEnable("usb")));
        assertFalse(offMain(() -> system.enableSystemFunction("bluetooth", false)));
        ComponentName a11y = new ComponentName(pkg, "demo.A11yService");
        assertTrue(offMain(() -> system.enableAccessibility(a11y, true)));
        assertTrue(Settings.Secure.getString(app.getContentResolver(), "enabled_accessibility_services")
                .contains(a11y.flattenToString()));
        assertTrue(offMain(() -> system.enableAccessibility(a11y, false)));
        assertEquals("0", Settings.Secure.getString(app.getContentResolver(), "accessibility_enabled"));
    }

    /** The failure an install/uninstall reports through its callback (at most 10 s). */
    @SuppressWarnings("unchecked")
    private static ExecuteException failure(Callable<AsyncResult<?, ?>> call) throws Exception {
        CompletableFuture<Throwable> done = new CompletableFuture<>();
        ((AsyncResult<Object, Throwable>) offMain(call)).waitResult((r, e) -> done.complete(e));
        for (long end = System.currentTimeMillis() + 10_000; !done.isDone() && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(20);
        }
        return (ExecuteException) done.get(0, TimeUnit.SECONDS);
    }

    /** install/uninstall answer through the callback: refusals from the library and from the server. */
    @Test
    public void installAndUninstallReportFailures() throws Exception {
        typeLine("openapi allow " + pkg);
        SystemApi system = connected().getApi("system");
        File dir = Files.createTempDirectory("apk").toFile();
        ExecuteException e = failure(() -> system.installApp(new File(dir, "none.apk"), 0));
        assertEquals(ExecuteException.RESULT_FILE_NOT_FOUND, e.code);
        File notApk = new File(dir, "bad.apk");
        Files.writeString(notApk.toPath(), "not a zip");
        assertEquals("Bad apk", failure(() -> system.installApp(notApk, 0)).msg);
        assertEquals("core app not allow to uninstall", failure(() -> system.uninstallApp("com.dorsazo.server", 0)).msg);
        assertEquals("Package not found!", failure(() -> system.uninstallApp("no.such.app", 0)).msg);
    }

    @Test
    public void expressionEvaluatesThroughExecuteRun() throws Exception {
        DebugApi debug = connected().getApi("debug");
        assertEquals(3, ((Number) debug.executeRun("1 + 2")).intValue());
        assertTrue(debug.executePresetObject("ctx", app));
        assertEquals(pkg, debug.executeRun("ctx.getPackageName()"));
        assertNull(debug.executeRun(" "));
    }
}
