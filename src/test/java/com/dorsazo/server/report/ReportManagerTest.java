package com.dorsazo.server.report;

import com.dorsazo.server.TestServerApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import app.netcore2.NetCoreManager;
import app.netcore2.WifiMacFetcher;
import app.pkg2.AppUtils;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;
import cloud.CloudServer;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.report.ReportService;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import kotlin.Lazy;
import kotlinx.serialization.json.Json;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportManagerTest {
    private static final String UPLOAD = "file/upload_batch_files_process";
    private CloudServer cloud;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppGlobals.INSTANCE.setApp(app);
        // the process name as on the device (under the JVM /proc gives "java")
        AppUtils.processName = "com.dorsazo.server";
    }

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
    }

    private static void await(BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The stand-in on 18080 (where assets/env.json points); waits a little (bounded) if another run still holds the port. */
    private static CloudServer startCloud() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return CloudServer.start(18080, Files.createTempDirectory("cloud").toFile());
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    private int uploadCalls() {
        int n = 0;
        for (Map<String, Object> c : cloud.calls()) if (UPLOAD.equals(c.get("method"))) n++;
        return n;
    }

    private static String entry(File zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry(name);
            if (e == null) return null;
            try (InputStream in = z.getInputStream(e)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        }
    }

    /** Rows of [key] in ReportManager's own "report_db", read through its EventDao off the main thread. */
    private static List<ReportManager.Event> dbEvents(String key) throws Exception {
        Field f = ReportManager.class.getDeclaredField("mDb$delegate");
        f.setAccessible(true);
        ReportManager.InnerDb db = (ReportManager.InnerDb) ((Lazy<?>) f.get(ReportManager.get())).getValue();
        AtomicReference<List<ReportManager.Event>> rows = new AtomicReference<>();
        Thread t = new Thread(() -> rows.set(db.eventDao().getEvents(key, 0, 100)));
        t.start();
        t.join(5000);
        return rows.get();
    }

    @Test
    public void eventIsUploadedAsZipAtItsPolicyTimeAndRetriedAfterFailure() throws Exception {
        // the device finds the cloud stand-in through assets/env.json (127.0.0.1:18080)
        cloud = startCloud();
        cloud.setGroups("US", "GC", "CS", "NTP", "BLOCK", "FSRC"); // no UGCBE: multipart report_by_zip_file
        ShadowBuild.setModel("Lenovo_3399"); // a model with a preset did
        TestServerApp.giveInternet();
        NetCoreManager net = NetCoreManager.getInstance();
        if (net.getEnvCache().peek() == null) { // the netcore is process-wide: another test may have started it
            WifiMacFetcher.Companion.getInst().init();
            net.init();
        } else {
            net.refetch(true);
        }
        // (the clock moves on, so that a fetch left waiting on a retry timer by an earlier test runs)
        for (int i = 0; i < 100 && !(net.getTokenCache().peek() != null && net.getFetchJob() == null
                && net.getLookupCache().peek() != null && net.getLookupCache().peek().nodeOf("UGCBE").isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            await(() -> false, 100);
        }
        assertTrue("signed in", net.getTokenCache().peek() != null);
        ScreenManager sm = ScreenManager.get();
        sm.screenInfo = Json.Default.decodeFromString(ScreenInfo.Companion.serializer(), "{\"id\":4242}");
        if (!sm.isInited()) sm.markInited();

        cloud.failNext(UPLOAD, 500, "disk full");
        ReportManager.get().reportEvent("com.dorsazo.server", "h26_event", "{\"n\":7}", null, ReportManager.POLICY_NOW);
        await(() -> uploadCalls() >= 1, 15000);
        assertEquals("the first upload was made (and failed)", 1, uploadCalls());
        await(() -> false, 300); // the device takes the failure
        assertEquals("the events stay after a failed upload", 1, dbEvents("h26_event").size());

        // the retry comes 30 s later; once reported, the rows are deleted
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < 90 && !dbEvents("h26_event").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            await(() -> false, 100);
        }
        assertTrue(dbEvents("h26_event").isEmpty());
        assertTrue("retried after 30 s", SystemClock.uptimeMillis() - start >= 29000);
        assertTrue(uploadCalls() >= 2);

        JSONObject req = null;
        for (File zip : cloud.uploads()) {
            assertTrue(zip.getName(), zip.getName().endsWith("events_report.zip"));
            JSONObject r = new JSONObject(entry(zip, "request.json"));
            if (r.has("h26_event")) req = r;
        }
        assertEquals(4242, req.getLong("sid"));
        assertEquals(7, req.getJSONArray("h26_event").getJSONObject(0).getInt("n"));
    }

    /**
     * A database file over 100 MB with no memory free to trim it is wiped when a fetch comes back
     * empty; events saved afterwards are in the new file on disk.
     */
    @Test
    public void eventsAfterTheOversizedDatabaseIsWipedAreOnDisk() throws Exception {
        ReportManager rm = ReportManager.get();
        rm.reportEvent("com.dorsazo.server", "h22_old", "{\"n\":1}", null, ReportManager.POLICY_6_HOURS);
        await(() -> rows("h22_old") == 1, 10000);
        Field dbFile = ReportManager.class.getDeclaredField("dbFile"); // the manager outlives a test's app
        dbFile.setAccessible(true);
        File db = (File) dbFile.get(rm);
        try (RandomAccessFile f = new RandomAccessFile(db, "rw")) {
            f.setLength(101L * 1024 * 1024);
        }
        rm.init(); // initReport on the database loop
        await(() -> db.length() < 1024 * 1024 && rows("h22_old") == 0, 10000);
        rm.reportEvent("com.dorsazo.server", "h22_new", "{\"n\":2}", null, ReportManager.POLICY_6_HOURS);
        await(() -> rows("h22_new") == 1, 10000);
        try (SQLiteDatabase onDisk = SQLiteDatabase.openDatabase(
                db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = onDisk.rawQuery("select count(*) from event where `key`=?", new String[]{"h22_new"})) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }

    private static int rows(String key) {
        try {
            List<ReportManager.Event> r = dbEvents(key);
            return r == null ? -1 : r.size();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void eventFromAnotherAppCarriesItsPackage() throws Exception {
        int uid = 10777;
        shadowOf(app.getPackageManager()).setNameForUid(uid, "com.other.player");
        IBinder binder = new ReportService().onBind(null);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.server.aidl.IReportService");
        data.writeString("h26_ext_event");
        data.writeString("[{\"v\":1},\"skipped\",{\"v\":2}]");
        data.writeInt(2); // 6-hour policy: stays in the database
        data.setDataPosition(0);
        ShadowBinder.setCallingUid(uid);
        try {
            binder.transact(2, data, reply, 0);
        } finally {
            ShadowBinder.reset();
        }
        reply.setDataPosition(0);
        reply.readException();
        AtomicReference<List<ReportManager.Event>> rows = new AtomicReference<>();
        await(() -> {
            try { rows.set(dbEvents("h26_ext_event")); } catch (Exception e) { return false; }
            return rows.get() != null && rows.get().size() == 2;
        }, 10000);
        assertEquals(2, rows.get().size());
        for (ReportManager.Event e : rows.get()) assertEquals("com.other.player", e.getPkg());
    }
}
