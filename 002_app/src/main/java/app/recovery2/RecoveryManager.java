package app.recovery2;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;

import com.dorsazo.recovery.RecoveryRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import logcollect.AnrCollector;
import service.IoUtils;
import service.Logger;
import task.Cancellable;
import task.TaskHandle;

/**
 * Watches the server's heartbeat and starts the server again once it has been silent for longer
 * than its keep-alive gap; keeps the records (restarts and those callers pack) and hands out the recovery log.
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
    private final RecoveryCollectClient collectClient = new RecoveryCollectClient();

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
            try {
                addRecord(new RecoveryRecord(System.currentTimeMillis(), "server[" + serverPid + "] silent for " + silence + "ms", "restart", 0L));
            } catch (IOException e) {
                Logger.error("RecoveryManager", e, "can't keep the record");
            }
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

    /**
     * Packs the record with the recovery log and the server's collected files into records/record-<time>.zip, keeps
     * the record and opens the zip.
     */
    public CollectFile getRecordFile(RecoveryRecord record) throws IOException {
        addRecord(record);
        Context context = AnrCollector.getContext();
        File text = new File(context.getCacheDir(), "record.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write(record.toString().getBytes("UTF-8"));
        }
        File zip = new File(recordsDir(), "record-" + ShellFileUtils.INSTANCE.formatTimestamp(record.getTime()) + ".zip");
        List<CollectFile> parts = new ArrayList<>();
        parts.add(new CollectFile(text));
        parts.add(getLogFile());
        parts.addAll(serverFiles());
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

    /**
     * The server's collected files (its log_*.txt and KvStorage), pulled through IRecoveryCollect; none when the
     * server can't be reached. Blocks up to 2 s: not for the main thread.
     */
    private List<CollectFile> serverFiles() {
        List<CollectFile> files = new ArrayList<>();
        try {
            RecoveryCollectInterface server = (RecoveryCollectInterface) collectClient.obtainService();
            List<?> list = server.listCollectFiles(AnrCollector.getContext().getPackageName(), RecoveryManager.class.getName());
            if (list != null) {
                for (Object f : list) {
                    if (f != null) {
                        files.add((CollectFile) f);
                    }
                }
            }
        } catch (IOException | RemoteException e) {
            Logger.error("RecoveryManager", e, "can't pull the server's files");
        }
        return files;
    }

    private File recordsFile() {
        return new File(AnrCollector.getContext().getFilesDir(), "records.txt");
    }

    /** Keeps the record in files/records.txt (one line: time, reason, method, size, tab-separated); a known record is kept once. */
    private synchronized void addRecord(RecoveryRecord record) throws IOException {
        if (getRecords().contains(record)) {
            return;
        }
        String line = record.getTime() + "\t" + clean(record.getReason()) + "\t" + clean(record.getMethod()) + "\t" + record.getSize() + "\n";
        try (FileOutputStream out = new FileOutputStream(recordsFile(), true)) {
            out.write(line.getBytes("UTF-8"));
        }
    }

    private static String clean(String s) {
        return s.replace('\t', ' ').replace('\n', ' ');
    }

    /** Every record (restarts and packed records), oldest first. */
    public synchronized List<RecoveryRecord> getRecords() {
        List<RecoveryRecord> list = new ArrayList<>();
        File file = recordsFile();
        if (!file.exists()) {
            return list;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split("\t", -1);
                if (parts.length == 4) {
                    list.add(new RecoveryRecord(Long.parseLong(parts[0]), parts[1], parts[2], Long.parseLong(parts[3])));
                }
            }
        } catch (IOException | NumberFormatException e) {
            Logger.error("RecoveryManager", e, "can't read records");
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
