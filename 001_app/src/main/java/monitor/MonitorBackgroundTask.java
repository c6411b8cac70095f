/*
 * Background job with two unrelated kinds. Kind 0 resends the newest USB status payload in
 * HdmiMonitor.pendingUsbStates and leaves the list unchanged. Any other kind chooses OssLogger's
 * log location: external storage when it is mounted and the SDK is below 29, otherwise the app's
 * files directory, each only when free space exceeds the log size limit. It then sets
 * OssLogger.logFile, which is null when space is short, and recreates logs.csv once the file has
 * grown past OssLogger.maxLogSize.
 */
package monitor;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import app.netcore.NetCore;
import app.netcore.ErrorHandler;
import app.netcore.NetCoreException;
import oss.OssLogger;

public final class MonitorBackgroundTask implements Runnable {
    public final int kind;

    public MonitorBackgroundTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Starts at 1 and is cleared when free space is too small. It only takes effect once
        // copied into useLogDir.
        int enoughSpace = 1;
        switch (kind) {
            case 0: {
                // resend the last USB state that could not be reported
                ArrayList pending = HdmiMonitor.pendingUsbStates;
                if (pending.size() != 0) {
                    try {
                        // lets the catch below compile: the call may throw NetCoreException without declaring it
                        if (false) {
                            throw (NetCoreException) null;
                        }
                        Log.d("HdmiMonitor", "[ReportUsbLastStateTask][Usb Last State]" + (String) pending.get(pending.size() - 1));
                        // Only the last entry is sent and ReportCallback(1) receives the reply. A
                        // failure is printed and the list is left as it was.
                        NetCore.get().getApi("/geo/api_digital_signage/json", "report_app_status", (String) pending.get(pending.size() - 1), new ReportCallback(1), ErrorHandler.cache);
                    } catch (NetCoreException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            default: {
                // prepare the OSS log file, recreating it once it exceeds the size limit
                long noSize = 0L;
                int useLogDir = 0;
                File logFile = null;
                File logDir;
                try {
                    // Shared external storage is used only below SDK 29 (Android 10).
                    if (Environment.getExternalStorageState().equals("mounted") && Build.VERSION.SDK_INT < 29) {
                        long available;
                        // The state is checked again; if the storage is no longer mounted, free
                        // space counts as 0, which forces enoughSpace to 0.
                        if ("mounted".equals(Environment.getExternalStorageState())) {
                            File externalStorageDirectory = Environment.getExternalStorageDirectory();
                            try {
                                StatFs fs = new StatFs(externalStorageDirectory.getPath());
                                long blockSize = fs.getBlockSize();
                                // Free space here is in KB, as in the internal branch.
                                // Both compare against maxLogSize / 1024.
                                available = fs.getAvailableBlocksLong() * blockSize / 1024L;
                            } catch (Exception e) {
                                available = 0L;
                            }
                        } else {
                            available = 0L;
                        }
                        // For example, a maxLogSize of 10,485,760 bytes gives a limit of 10,240
                        // KB, and exactly 10,240 KB free is still too little because the test is
                        // <=.
                        if (available <= OssLogger.maxLogSize / 1024L) {
                            enoughSpace = 0;
                        }
                        logDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "OSSLog");
                    } else {
                        File dataDirectory = Environment.getDataDirectory();
                        long available = 0L;
                        try {
                            StatFs fs = new StatFs(dataDirectory.getPath());
                            long blockSize = fs.getBlockSize();
                            available = fs.getAvailableBlocksLong() * blockSize / 1024L;
                        } catch (Exception e) {
                            // free space stays 0
                        }
                        if (available <= OssLogger.maxLogSize / 1024L) {
                            enoughSpace = 0;
                        }
                        logDir = new File(OssLogger.context.getFilesDir().getPath() + File.separator + "OSSLog");
                    }
                    // If any step above throws, useLogDir stays 0 and logDir is null, so logDir is
                    // only used below after it has been assigned.
                    useLogDir = enoughSpace;
                } catch (Exception e) {
                    logDir = null;
                }
                if (useLogDir != 0) {
                    if (!logDir.exists()) {
                        logDir.mkdirs();
                    }
                    logFile = new File(logDir.getPath() + "/logs.csv");
                    // A failed createNewFile still leaves logFile pointing at the missing file,
                    // and that path is what gets published.
                    if (!logFile.exists()) {
                        try {
                            logFile.createNewFile();
                        } catch (Exception e) {
                            // the file is left missing
                        }
                    }
                }
                // Published even when null, so too little space leaves OssLogger with no log file.
                OssLogger.logFile = logFile;
                if (logFile != null) {
                    File current = OssLogger.logFile;
                    // A missing file counts as size 0 and so is never recreated here.
                    long size = current != null && current.exists() ? current.length() : noSize;
                    // Only a file strictly larger than the limit is replaced. freshFile has the
                    // same logs.csv path, so the delete and create empty the log.
                    if (OssLogger.maxLogSize < size) {
                        if (!OssLogger.logFile.getParentFile().exists()) {
                            OssLogger.logFile.getParentFile().mkdir();
                        }
                        File freshFile = new File(OssLogger.logFile.getParent() + "/logs.csv");
                        if (freshFile.exists()) {
                            freshFile.delete();
                        }
                        try {
                            freshFile.createNewFile();
                        } catch (Exception e) {
                            // the file is left missing
                        }
                    }
                }
                return;
            }
        }
    }
}
