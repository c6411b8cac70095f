package app.pkg3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import app.data.ApkInfo;
import app.data.WhiteList;
import app.im.ImManager;
import app.ipc.DorsazoServerProxy;
import app.netcore2.NetCoreManager;
import app.screen3.ScreenManager;
import ashy.earl.valberen.standin.PackageManagerStandIn;
import cloud.CloudServer;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.app.DorsazoServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import kotlinx.serialization.json.Json;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.annotation.Config;

/**
 * The "package" module on the booted server: an APK update check (chk_apk_update) against the
 * cloud stand-in, the download with its MD5 check, and the install through the ValbeRen stand-in;
 * the states reach a client of IPkgModule, which also reads the white list (get_screen_white_apps)
 * and asks for a "manual-<pkg>" install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PkgUpdateTest {
    static boolean await(BooleanSupplier cond, long ms) throws Exception {
        return com.dorsazo.server.monitor.BootedServer.until(cond, ms);
    }

    /** An unsigned apk with only a manifest, made by aapt (the build's tool). */
    public static File makeApk(String pkg, String version) throws Exception {
        return aapt(Files.createTempDirectory("apk").toFile(), "package=\"" + pkg + "\" android:versionCode=\"2\" android:versionName=\""
                + version + "\"", pkg + ".apk");
    }

    /**
     * An unsigned apk made by aapt in dir: a manifest with the given attributes and, when dir holds
     * an "assets" folder, those assets.
     */
    public static File aapt(File dir, String manifestAttributes, String name) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + manifestAttributes + "><application/></manifest>");
        File apk = new File(dir, name);
        List<String> argv = new ArrayList<>(List.of("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        File assets = new File(dir, "assets");
        if (assets.isDirectory()) argv.addAll(List.of("-A", assets.getPath()));
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return apk;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** An IPkgCallback client: each status (code 2) as "pkg:state". */
    static final class StatusCallback extends Binder {
        final List<String> states = new CopyOnWriteArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.dorsazo.module.pkg.IPkgCallback");
            int which = data.readInt();
            if (code == 2 && data.readInt() != 0) {
                states.add(ApkInfo.CREATOR.createFromParcel(data).getPkg() + ":" + which);
            }
            return true;
        }
    }

    static IBinder packageModule() throws Exception {
        DorsazoServerProxy server = new DorsazoServerProxy();
        server.binder = Robolectric.buildService(DorsazoServer.class).create().get().onBind(null);
        return server.getModule("package");
    }

    /** Calls IPkgModule [code] with an ApkInfo list (or none); returns the reply past its exception header. */
    static Parcel call(IBinder module, int code, List<ApkInfo> list) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.module.pkg.IPkgModule");
        if (list != null) data.writeTypedList(list);
        module.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        if (code == 6) assertEquals(1, reply.readInt());
        return reply;
    }

    static void register(IBinder module, IBinder callback) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.module.pkg.IPkgModule");
        data.writeStrongBinder(callback);
        data.writeInt(0);
        module.transact(1, data, reply, 0);
        reply.readException();
        reply.recycle();
        data.recycle();
    }

    /**
     * A network with internet, a bound screen (server updates are kept only while bound): the
     * booted server signs in to the cloud stand-in and the package module loads its state.
     */
    static PkgManager signIn() throws Exception {
        ScreenManager sm = ScreenManager.getInstance();
        ScreenInfo screen = Json.Default.decodeFromString(ScreenInfo.Companion.serializer(), "{\"id\":4242,\"bind\":true}");
        sm.screenInfo = screen; // as stored by an earlier run
        TestServerApp.cloud.setData("get_screen_info", "[{\"screen_id\":4242,\"screen_name\":\"s\",\"status\":\"bind\"}]");
        NetCoreManager net = NetCoreManager.getInstance();
        net.refetch(true);
        PkgManager pm = PkgManager.getInstance();
        assertTrue("signed in", await(() -> net.getTokenCache().peek() != null && net.getFetchJob() == null
                && pm.isInited() && sm.isInited(), 20_000));
        sm.screenInfo = screen;
        return pm;
    }

    @Test
    public void offeredApkIsDownloadedCheckedAndInstalledWrongMd5Refused() throws Exception {
        CloudServer cloud = TestServerApp.cloud;
        byte[] kiosk = Files.readAllBytes(makeApk("com.example.kiosk", "2.0").toPath());
        byte[] player = Files.readAllBytes(makeApk("com.example.player", "3.0").toPath());
        cloud.setData("chk_apk_update", "{\"last_version\":\"7\",\"need_up_apks\":["
                + "{\"pkg\":\"com.example.kiosk\",\"version\":\"2.0\",\"url\":\"" + cloud.putFile("kiosk.apk", kiosk)
                + "\",\"md5\":\"" + md5(kiosk) + "\",\"length\":" + kiosk.length + "},"
                + "{\"pkg\":\"com.example.player\",\"version\":\"3.0\",\"url\":\"" + cloud.putFile("player.apk", player)
                + "\",\"md5\":\"" + md5(kiosk) + "\",\"length\":" + player.length + "}]}");
        PkgManager pm = signIn();
        StatusCallback callback = new StatusCallback();
        IBinder module = packageModule();
        register(module, callback);

        // the cloud says over IM that the app updates changed
        ImManager.getInstance().mockImMsg("cloud@localhost/cs", "[@ds_control@][[##json##:{\"cmd\":\"device_appupt\"}]]");
        await(() -> callback.states.contains("com.example.kiosk:8") && callback.states.contains("com.example.player:3"), 20_000);

        Map<String, Object> check = null;
        for (Map<String, Object> c : cloud.calls()) if ("chk_apk_update".equals(c.get("method"))) check = c;
        assertEquals("4242", String.valueOf(((Map<?, ?>) check.get("params")).get("screen_id")));
        // the first round
        List<String> states = callback.states.subList(0, callback.states.indexOf("com.example.kiosk:8") + 1);
        assertEquals(List.of("com.example.kiosk:1", "com.example.kiosk:2", "com.example.kiosk:4", "com.example.kiosk:6",
                "com.example.kiosk:8"), states.stream().filter(s -> s.startsWith("com.example.kiosk")).toList());
        assertEquals(List.of("com.example.player:1", "com.example.player:2", "com.example.player:3"),
                states.stream().filter(s -> s.startsWith("com.example.player")).toList());
        PackageInfo installed = PackageManagerStandIn.installed().get(0);
        assertEquals("com.example.kiosk", installed.packageName);
        assertEquals("2.0", installed.versionName);
        for (PackageInfo p : PackageManagerStandIn.installed()) assertEquals("com.example.kiosk", p.packageName);
        // the device lists it, so the update is not wanted again
        assertEquals("2.0", RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.example.kiosk", 0).versionName);

        // the white list, asked again on do_upgrade, is what IPkgModule clients read
        cloud.setData("get_screen_white_apps", "{\"last_version\":\"5\",\"apps_list\":[{\"boundleid\":\"com.example.kiosk\",\"name\":\"Kiosk\"}]}");
        ImManager.getInstance().mockImMsg("cloud@localhost/cs", "[@ds_control@][[##json##:{\"cmd\":\"do_upgrade\"}]]");
        assertTrue(await(() -> "5".equals(pm.whiteList.getVersion()), 10_000));
        Parcel reply = call(module, 6, null);
        WhiteList white = WhiteList.CREATOR.createFromParcel(reply);
        assertEquals("5", white.getVersion());
        assertEquals("com.example.kiosk", white.getList().get(0).getPkg());
        // the white apps are the package config (code 4)
        assertTrue(await(() -> !pm.appInfos.isEmpty(), 5_000));
        assertEquals("com.example.kiosk", call(module, 4, null).createTypedArrayList(app.data.AppInfo.CREATOR).get(0).getPkg());

        // an app asks for an install of its own (requestBy "manual-<its package>"); another requester is refused
        int uid = 10777;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, "com.example.kiosk");
        ApkInfo manual = new ApkInfo("com.example.player", "player", 1, "", cloud.putFile("player.apk", player), "", "3.0",
                md5(player), player.length, 1, "", List.of(), false, true, "manual-com.example.kiosk");
        ShadowBinder.setCallingUid(uid);
        try {
            try {
                call(module, 8, List.of(new ApkInfo("com.example.player", "player", 1, "", "http://x", "", "3.0",
                        md5(player), 1, 1, "", List.of(), false, true, "manual-com.example.other")));
                fail("another package's requestBy is refused");
            } catch (SecurityException e) {
                assertEquals("Wrong uid requestBy: manual-com.example.other", e.getMessage());
            }
            call(module, 8, List.of(manual));
        } finally {
            ShadowBinder.reset();
        }
        int from = callback.states.size();
        assertTrue(await(() -> callback.states.subList(from, callback.states.size()).contains("com.example.player:8"), 20_000));
        assertTrue(PackageManagerStandIn.installed().stream().anyMatch(p -> p.packageName.equals("com.example.player")));
    }
}
