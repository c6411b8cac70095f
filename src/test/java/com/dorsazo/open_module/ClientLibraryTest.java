package com.dorsazo.open_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.DeviceApiImpl;
import android.os.IBinder;
import com.dorsazo.api.DebugApi;
import com.dorsazo.server.OpenService;
import com.dorsazo.server.TestServerApp;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The client library (003) as another app uses it, against the booted server's OpenService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ClientLibraryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        // the installed server package reports the signer a device reports: the certificate the broker holds
        Field f = DorsazoApiBroker.class.getDeclaredField("SERVER_SIGNATURE");
        f.setAccessible(true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.dorsazo.server";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.enabled = true;
        pkg.signatures = new Signature[] {(Signature) f.get(null)};
        Shadows.shadowOf(app.getPackageManager()).installPackage(pkg);
        ComponentName cn = new ComponentName("com.dorsazo.server", OpenService.class.getName());
        IBinder binder = Robolectric.buildService(OpenService.class).create().get()
                .onBind(new Intent().setComponent(cn));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(cn), cn, binder);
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

    @Test
    public void debugCommandRegistersAndAnswers() throws Exception {
        DorsazoApiBroker broker = connected();
        DebugApi debug = broker.getApi("debug");
        final String[] got = new String[1];
        DebugApi.ICmdHandler handler = new DebugApi.ICmdHandler() {
            @Override
            public DebugApi.CmdInfo getInfo() {
                return new DebugApi.CmdInfo("hello", "says hello", "name");
            }

            @Override
            public void handleCmd(String consoleId, String cmd, String[] params) {
                got[0] = cmd + " " + String.join(" ", params);
            }
        };
        assertTrue(debug.registerCmdHandler(handler));
        ((app.bridge3.DebugService) debug).runShell("c1", "hello", new String[] {"world"});
        assertEquals("hello world", got[0]);
    }

    @Test
    public void systemApiIsOneCachedHolder() throws Exception {
        DorsazoApiBroker broker = connected();
        Object system = broker.getApi("system");
        assertNotNull(system);
        assertSame(system, broker.getApi("system"));
    }

    @Test
    public void screenCapWritesFileAndRefusesBlankPath() throws Exception {
        DeviceApiImpl api = new DeviceApiImpl();
        api.setup(app);
        File out = new File(Files.createTempDirectory("cap").toFile(), "shot.png");
        for (long end = System.currentTimeMillis() + 10_000; !out.exists() && System.currentTimeMillis() < end; ) {
            api.system_screenCap(out.getPath());
            TestServerApp.runFor(200);
        }
        assertTrue(out.exists());
        api.system_screenCap("   ");
        assertTrue(ShadowLog.getLogsForTag("DeviceApiImpl").stream()
                .anyMatch(l -> l.msg.startsWith("system_screenCap empty path")));
    }

    @Test
    public void expressionEvaluatesThroughExecuteRun() throws Exception {
        DorsazoApiBroker broker = connected();
        DebugApi debug = broker.getApi("debug");
        assertEquals(3, ((Number) debug.executeRun("1 + 2")).intValue());
    }
}
