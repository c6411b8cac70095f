package app.recovery2;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorsazo.recovery.RecoveryRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import logcollect.AnrCollector;
import service.IoUtils;
import service.Logger;
import task.Cancellable;
import task.TaskHandle;

/**
 * Watches the server's heartbeat and starts the server again once it has been silent for longer
 * than its keep-alive gap; keeps the records that callers pack and hands out the recovery log.
 */
public final class RecoveryManager {
    public static final RecoveryManagerCompanion Companion = new RecoveryManagerCompanion();
    static final String SERVER_PKG = "com.dorsazo.server";
    static final String SERVER_SERVICE = "com.dorsazo.server.MService";

    private long keepAliveGap = 60000L;
    private long lastAliveMillis;
    private int serverPid;
    private boolean started;
    private Cancellable pendingCheck;

    private RecoveryManager() {
    }

    /** Starts watching: a server that sends no heartbeat within one gap is started. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        lastAliveMillis = SystemClock.uptimeMillis();
        Logger.log("RecoveryManager", "start, gap: " + keepAliveGap);
        scheduleCheck();
    }

    public void onServerAlive(int pid) {
        onServerAlive(pid, 60000L);
    }

    /** A heartbeat: the server runs as pid and promises the next one within gap ms. */
    public synchronized void onServerAlive(int pid, long gap) {
        serverPid = pid;
        keepAliveGap = gap > 0 ? gap : 60000L;
        lastAliveMillis = SystemClock.uptimeMillis();
        scheduleCheck();
    }

    public synchronized int getServerPid() {
        return serverPid;
    }

    private void scheduleCheck() {
        if (pendingCheck != null) {
            pendingCheck.cancel();
        }
        pendingCheck = AnrCollector.mainHandler().postDelayed(new TaskHandle(() -> {
            checkAlive();
            return Unit.INSTANCE;
        }), keepAliveGap + keepAliveGap / 2);
    }

    private synchronized void checkAlive() {
        pendingCheck = null;
        long silence = SystemClock.uptimeMillis() - lastAliveMillis;
        if (silence > keepAliveGap) {
            Logger.error("RecoveryManager", null, "server[" + serverPid + "] silent for " + silence + "ms, start it again");
            startServer();
            lastAliveMillis = SystemClock.uptimeMillis();
        }
        scheduleCheck();
    }

    private void startServer() {
        Intent intent = new Intent("server_restart").setClassName(SERVER_PKG, SERVER_SERVICE);
        try {
            AnrCollector.getContext().startService(intent);
        } catch (Throwable t) {
            Logger.error("RecoveryManager", t, "can't start server");
        }
    }

    private File recordsDir() {
        File dir = new File(AnrCollector.getContext().getFilesDir(), "records");
        dir.mkdirs();
        return dir;
    }

    /** The recovery app's own log, opened read-only. */
    public CollectFile getLogFile() throws IOException {
        File file = new File(AnrCollector.getContext().getFilesDir(), "recovery_log.txt");
        if (!file.exists()) {
            file.createNewFile();
        }
        return new CollectFile(file);
    }

    /** Packs the record with the recovery log into records/record-<time>.zip and opens it. */
    public CollectFile getRecordFile(RecoveryRecord record) throws IOException {
        Context context = AnrCollector.getContext();
        File text = new File(context.getCacheDir(), "record.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write(record.toString().getBytes("UTF-8"));
        }
        File zip = new File(recordsDir(), "record-" + ShellFileUtils.INSTANCE.formatTimestamp(record.getTime()) + ".zip");
        List<CollectFile> parts = new ArrayList<>();
        parts.add(new CollectFile(text));
        parts.add(getLogFile());
        try {
            ShellFileUtils.INSTANCE.zipFiles(zip, 9, parts);
        } finally {
            for (CollectFile part : parts) {
                IoUtils.close(part);
            }
            text.delete();
        }
        return new CollectFile(zip);
    }

    /** Every packed record, oldest first. */
    public List<CollectFile> getRecords() {
        File[] files = recordsDir().listFiles();
        List<CollectFile> list = new ArrayList<>();
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (File f : files) {
            try {
                list.add(new CollectFile(f));
            } catch (FileNotFoundException ignored) {
            }
        }
        return list;
    }

    public static final class RecoveryManagerCompanion {
        private RecoveryManager instance;

        private RecoveryManagerCompanion() {
        }

        public synchronized RecoveryManager getInstance() {
            if (instance == null) {
                instance = new RecoveryManager();
            }
            return instance;
        }
    }
}
