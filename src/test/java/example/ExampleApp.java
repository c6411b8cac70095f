package example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.DeviceApi;
import android.os.DeviceApiImpl;
import android.os.IBinder;
import com.dorsazo.api.DebugApi;
import com.dorsazo.open_module.DorsazoApiBroker;
import com.dorsazo.server.OpenService;
import com.dorsazo.server.TestServerApp;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * An app that uses the client library (003) against the server started under Robolectric as
 * start.ServerMain starts it: DeviceApi.setup, system_screenCap to a file, then a command "hello"
 * registered through DorsazoApiBroker.getApi("debug") in shell domain "example", and the line
 * "example hello world" typed as `adb shell am broadcast -a sample.dev.cmd --es cmd LINE` does.
 * Prints what it does and the replies; exit status 0 when the line was answered.
 */
public final class ExampleApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * What a device has and Robolectric doesn't: the installed server package reports the signer
     * the broker holds, OpenService answers the broker's bind, and the calling uid names the app.
     */
    public static void installServer(Application app) throws Exception {
        Field f = DorsazoApiBroker.class.getDeclaredField("SERVER_SIGNATURE");
        f.setAccessible(true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.dorsazo.server";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.enabled = true;
        pkg.signatures = new Signature[] {(Signature) f.get(null)};
        pkg.signingInfo = new SigningInfo();
        Shadows.shadowOf(pkg.signingInfo).setSignatures(pkg.signatures);
        Shadows.shadowOf(app.getPackageManager()).installPackage(pkg);
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        ComponentName cn = new ComponentName("com.dorsazo.server", OpenService.class.getName());
        IBinder binder = Robolectric.buildService(OpenService.class).create().get().onBind(new Intent().setComponent(cn));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, binder);
    }

    /** Types line as the adb console does; returns the replies (logged under shell-adb), at most 10 s. */
    public static String typeLine(String line) throws InterruptedException {
        int before = ShadowLog.getLogsForTag("shell-adb").size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", line));
        StringBuilder out = new StringBuilder();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && out.length() == 0; ) {
            TestServerApp.runFor(20);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("shell-adb");
            for (int i = before; i < logs.size(); i++) out.append(logs.get(i).msg).append('\n');
        }
        return out.toString();
    }

    private static final ExecutorService APP_THREAD = Executors.newSingleThreadExecutor();

    /**
     * Runs an app's blocking API call off the main thread, as an app does (the server then takes it
     * on a binder thread, not on its main loop), while the main loop runs; at most 15 s.
     */
    public static <T> T offMain(Callable<T> call) throws Exception {
        Future<T> done = APP_THREAD.submit(call);
        for (long end = System.currentTimeMillis() + 15_000; !done.isDone() && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(20);
        }
        return done.get(0, TimeUnit.MILLISECONDS);
    }

    /** The app's run inside the booted server (not picked up by surefire: nested class). */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = TestServerApp.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            installServer(app);
            String pkg = app.getPackageName();
            // the device's admin lets the app use the open API and own shell domain "example"
            System.out.print("> openapi allow " + pkg + "\n" + typeLine("openapi allow " + pkg));
            System.out.print("> openapi shell enable " + pkg + " example\n" + typeLine("openapi shell enable " + pkg + " example"));

            // the app's calls block on the server, so it makes them off its main thread
            DeviceApi device = new DeviceApiImpl();
            device.setup(app);
            File shot = new File(Files.createTempDirectory("example").toFile(), "screen.jpg");
            offMain(() -> {
                device.system_screenCap(shot.getPath());
                return null;
            });
            // the server writes what the system's screencap gives (here the stand-in in stubs/bin)
            System.out.println("system_screenCap -> " + shot + (shot.exists() ? " (" + shot.length() + " bytes)" : " (none)"));

            DorsazoApiBroker broker = new DorsazoApiBroker();
            broker.init(app);
            DebugApi debug = broker.getApi("debug");
            boolean registered = offMain(() -> debug.registerCmdHandler(new DebugApi.ICmdHandler() {
                @Override
                public DebugApi.CmdInfo getInfo() {
                    return new DebugApi.CmdInfo("hello", "Say hello", "hello <name>...");
                }

                @Override
                public void handleCmd(String consoleId, String cmd, String[] params) {
                    String text = "hello " + String.join(" ", params) + " from " + pkg;
                    debug.postCmdResult(consoleId, cmd, new DebugApi.Data(false, text, null, null, null));
                }
            }));
            System.out.println("registerCmdHandler(hello) -> " + registered);
            String reply = typeLine("example hello world");
            System.out.print("> example hello world\n" + reply);
            device.teardown();
            broker.teardown();
            if (!reply.contains("hello world")) {
                throw new AssertionError("no answer to the typed line");
            }
        }
    }
}
