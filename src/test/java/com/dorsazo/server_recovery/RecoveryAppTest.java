package com.dorsazo.server_recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import app.recovery.RecoveryProxy;
import app.recovery2.CollectFile;
import app.runtime.AppGlobals;
import com.dorsazo.server.app.RecoveryCollectService;
import com.dorsazo.recovery.RecoveryRecord;
import service.Logger;

/** The recovery app's jobs: start on boot, restart a silent server, and the IRecovery binder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecoveryApp.class)
public class RecoveryAppTest {

    private static RecoveryService startService(Intent intent) {
        return Robolectric.buildService(RecoveryService.class, intent).create().startCommand(0, 1).get();
    }

    /** The server's client of IRecovery, over the binder RecoveryService.onBind returns. */
    private static RecoveryProxy proxy() {
        RecoveryProxy proxy = new RecoveryProxy();
        proxy.remote = startService(new Intent()).onBind(new Intent());
        return proxy;
    }

    private static Intent heartbeat(long gap) {
        return new Intent("server_working").putExtra("server_pid", 4321).putExtra("keep_alive_gap", gap);
    }

    @Test
    public void bootCompletedStartsTheRecoveryServiceAndNothingElseDoes() {
        RecoveryApp app = (RecoveryApp) RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        shadow.clearStartedServices();

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadow.getNextStartedService());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadow.getNextStartedService();
        assertNotNull(started);
        assertEquals(RecoveryService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aServerSilentPastTheGapIsStartedAgainButNotOneThatKeepsBeating() {
        RecoveryApp app = (RecoveryApp) RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        startService(heartbeat(10_000L));
        shadow.clearStartedServices();

        // Beats every 9 s: within the 10 s gap, so nobody starts the server.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        startService(heartbeat(10_000L));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        startService(heartbeat(10_000L));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(shadow.getNextStartedService());

        // Then silence: the check 1.5 gaps after the last beat starts the server.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        Intent restart = shadow.getNextStartedService();
        assertNotNull(restart);
        assertEquals("com.dorsazo.server", restart.getComponent().getPackageName());
        assertEquals("com.dorsazo.server.MService", restart.getComponent().getClassName());

        // The restart is kept as a record that listFiles reports.
        List<RecoveryRecord> records = proxy().listFiles();
        assertEquals("restart", records.get(records.size() - 1).getMethod());
    }

    @Test
    public void packRecordThenListFilesOverTheBinderReturnsTheRecordOnce() throws Exception {
        RecoveryApp app = (RecoveryApp) RuntimeEnvironment.getApplication();
        // The server's side: its RecoveryCollectService hands out its log_*.txt.
        AppGlobals.setAppContext(app);
        Files.write(new File(app.getFilesDir(), "log_server.txt").toPath(), "server log".getBytes("UTF-8"));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dorsazo.server", RecoveryCollectService.class.getName()),
                new RecoveryCollectService().onBind(new Intent()));
        RecoveryProxy proxy = proxy();
        RecoveryRecord record = new RecoveryRecord(1_700_000_000_000L, "server silent", "restart", 0L);

        CollectFile zip = onBinderThread(() -> proxy.packRecord(record));
        assertNotNull(zip);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ParcelFileDescriptor.AutoCloseInputStream(zip.descriptor))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(readAll(in), "UTF-8"));
            }
        }
        assertTrue(entries.keySet().toString(), entries.get("record.txt").contains("server silent"));
        assertEquals("server log", entries.get("log_server.txt"));

        // Packing a listed record again (as RecoveryCommand does) keeps it once.
        assertNotNull(onBinderThread(() -> proxy.packRecord(record)));
        List<RecoveryRecord> records = proxy.listFiles();
        assertEquals(1, records.size());
        assertEquals(record, records.get(0));

        assertNull(proxy.packRecord(null));
    }

    /** Calls as a binder thread does (off the main thread, which delivers the bind), bounded to 10 s. */
    private static <T> T onBinderThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "binder").start();
        long end = System.currentTimeMillis() + 10_000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void collectFileReturnsAReadableDescriptorOfTheRecoveryLog() throws Exception {
        RecoveryProxy proxy = proxy();
        Logger.log("RecoveryAppTest", "a line for the log");

        CollectFile log = proxy.collectFile();
        assertNotNull(log);
        assertEquals("recovery_log.txt", log.name);
        try (InputStream in = new FileInputStream(log.descriptor.getFileDescriptor())) {
            String text = new String(readAll(in), "UTF-8");
            assertTrue(text, text.contains("a line for the log"));
            assertEquals(log.size, text.getBytes("UTF-8").length);
        }
        log.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
