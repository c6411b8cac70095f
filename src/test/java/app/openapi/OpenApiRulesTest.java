package app.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import app.util4.SystemApiProxy;
import com.dorsazo.server.OpenService;
import com.dorsazo.server.ServerStartTest;
import com.dorsazo.server.TestServerApp;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The rules of assets/openapi.rules decide the calls another app makes to the "system" open API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class OpenApiRulesTest {
    private static final String PKG = "com.example.kiosk";
    private static final int UID = 10_077;

    /** Calls from another app arrive on a binder thread, not on the server's main thread. */
    private static <T> T fromBinderThread(Callable<T> call) throws Exception {
        ExecutorService binderThread = Executors.newSingleThreadExecutor();
        try {
            return binderThread.submit(call).get(10, TimeUnit.SECONDS);
        } finally {
            binderThread.shutdown();
        }
    }

    @Test
    public void allowedCallerPassesAndTheAssetRateLimitRefusesTheRepeat() throws Exception {
        ShadowLooper.idleMainLooper();
        // another app, signed with its own certificate, calls from its own uid
        Signature cert = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x07});
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PKG;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PKG;
        pkg.applicationInfo.uid = UID;
        pkg.signatures = new Signature[] {cert};
        pkg.signingInfo = new SigningInfo();
        Shadows.shadowOf(pkg.signingInfo).setSignatures(new Signature[] {cert});
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pkg);
        pm.setPackagesForUid(UID, PKG);

        IBinder open = Robolectric.buildService(OpenService.class).create().get()
                .onBind(new Intent().setClassName("com.dorsazo.server", OpenService.class.getName()));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.open_bridge.IApi");
        data.writeString("system");
        open.transact(1, data, reply, 0);
        reply.readException();
        SystemApiProxy system = new SystemApiProxy();
        system.remote = reply.readStrongBinder();
        ShadowBinder.setCallingUid(UID);

        // no rule block names the app and it is not allowed yet: refused, the caller gets the default
        assertEquals("refused", fromBinderThread(() -> system.getProperty("ro.build.version.sdk", "refused")));
        String allowed = ServerStartTest.typeLine("openapi allow " + PKG);
        assertTrue(allowed, allowed.contains("Allowed: " + PKG));
        assertEquals("35", fromBinderThread(() -> system.getProperty("ro.build.version.sdk", "refused")));

        // the asset's global "ratelimit system.dumpCpuInfo 180": the first call runs, the repeat is refused
        assertNotNull(fromBinderThread(system::dumpCpuInfo));
        assertNull(fromBinderThread(system::dumpCpuInfo));
        String status = ServerStartTest.typeLine("openapi");
        assertTrue(status, status.contains("rules: assets/openapi.rules, blocks=1"));
        assertTrue(status, status.contains(PKG + " system.dumpCpuInfo wait=180s"));
    }
}
