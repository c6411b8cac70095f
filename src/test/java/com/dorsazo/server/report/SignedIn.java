package com.dorsazo.server.report;

import com.dorsazo.server.TestServerApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import app.netcore2.NetCoreManager;
import app.netcore2.WifiMacFetcher;
import app.pkg2.AppUtils;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;
import cloud.CloudServer;
import com.dorsazo.data.ScreenInfo;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import kotlinx.serialization.json.Json;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** The device signed in to the cloud stand-in (without booting the server), with a screen. */
final class SignedIn {
    final CloudServer cloud;

    SignedIn(String screenJson) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.INSTANCE.setApp(app);
        AppUtils.processName = "com.dorsazo.server";
        cloud = CloudServer.start(18080, Files.createTempDirectory("cloud").toFile());
        ShadowBuild.setModel("Lenovo_3399"); // a model with a preset did
        TestServerApp.giveInternet();
        NetCoreManager net = NetCoreManager.getInstance();
        WifiMacFetcher.Companion.getInst().init();
        net.init();
        advanceUntil(() -> net.getTokenCache().peek() != null && net.getFetchJob() == null
                && net.getLookupCache().peek() != null, 60);
        assertTrue("signed in", net.getTokenCache().peek() != null);
        ScreenManager sm = ScreenManager.get();
        sm.screenInfo = Json.Default.decodeFromString(ScreenInfo.Companion.serializer(), screenJson);
        if (!sm.isInited()) sm.markInited();
    }

    /** Runs the main loop for [ms] of real time (the background loops are real threads). */
    static void sleep(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits (real time, at most [ms]) until [cond] holds. */
    static void await(BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) sleep(20);
    }

    /** Moves the clock on, one second at a time, at most [seconds], until [cond] holds. */
    static void advanceUntil(BooleanSupplier cond, int seconds) throws Exception {
        for (int i = 0; i < seconds && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            sleep(100);
        }
    }

    /** The text of entry [name] of [zip], or null. */
    static String entry(java.io.File zip, String name) throws Exception {
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            if (z.getEntry(name) == null) return null;
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The JSON-RPC (or multipart: its path) calls of [method] so far. */
    List<Map<String, Object>> calls(String method) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : cloud.calls()) if (method.equals(c.get("method"))) out.add(c);
        return out;
    }
}
