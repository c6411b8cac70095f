/*
 * Helpers for gathering diagnostic output: running a shell command into a file, formatting
 * timestamps, and packing collected files into a zip. runShell starts the command, arms a delayed
 * task that destroys the process after the timeout, copies its output into a cache file and
 * returns it as a CollectFile whose descriptor outlives the file's deletion. zipFiles streams each
 * non-empty CollectFile's descriptor into one entry, capped at the recorded size. The single
 * instance and a shared Calendar are created in the static block, and formatTimestamp serialises
 * use of that Calendar.
 */
package app.recovery2;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logcollect.AnrCollector;

import service.IoUtils;

import shell.ProcessClient;

import task.Cancellable;
import task.TaskHandle;

@SuppressWarnings("WeakerAccess,unused")
public final class ShellFileUtils {
    public static final ShellFileUtils INSTANCE;

    private ShellFileUtils() {
    }

    /**
     * Copies the process output until end of stream. An InterruptedIOException is treated as the
     * end of output, keeping what was copied so far; any other IOException closes both streams and
     * propagates.
     */
    private CollectFile readProcessOutput(Process pc, File outputFile) throws IOException {
        InputStream pis = pc.getInputStream();
        byte[] buffer = new byte[1024];
        FileOutputStream fos = new FileOutputStream(outputFile);
        try {
            int read;
            while ((read = pis.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
        } catch (InterruptedIOException e) {
            // ignore
        } catch (IOException e) {
            IoUtils.close(fos);
            IoUtils.close(pis);
            throw e;
        }
        // Built before the streams close: the descriptor opens the file read-only and size is the
        // length once the copy loop has finished.
        CollectFile rst = new CollectFile(outputFile);
        IoUtils.close(fos);
        IoUtils.close(pis);
        return rst;
    }

    public CollectFile runShell(String cmdLine, long timeoutMills, boolean isSystem) throws IOException {
        Intrinsics.checkNotNullParameter(cmdLine, "cmd");
        // Running through sh -c lets cmdLine use pipes and redirections as a single string.
        List<String> cmdList = CollectionsKt.listOf(new String[]{"sh", "-c", cmdLine});
        Process process;
        if (isSystem) {
            process = ProcessClient.getInstance().exec(cmdList.toArray(new String[0]), null, null, true);
        } else {
            // stderr is merged into stdout so both land in the output file.
            process = new ProcessBuilder(cmdList).redirectErrorStream(true).start();
        }
        CollectFile collectFile;
        // Named after the last path part of the first space-separated token: "/system/bin/dumpsys
        // meminfo" gives "shell-dumpsys.txt" in the cache directory.
        File outFile = new File(AnrCollector.getContext().getCacheDir(),
                "shell-" + new File(StringsKt.split(cmdLine, new String[] {" "}, false, 0).get(0)).getName()+".txt");
        // Watchdog: if reading hasn't finished within timeoutMills, the task destroys the process
        // so the read loop ends.
        Cancellable tHandle = AnrCollector.getTaskScheduler().postTaskDelayed(new TaskHandle(
                new ProcessDestroyTask(process)
        ), timeoutMills);
        Intrinsics.checkNotNullExpressionValue(tHandle, "postTaskDelayed(...)");
        Cancellable handle = tHandle;
        try {
            Intrinsics.checkNotNull(process);
            collectFile = readProcessOutput(process, outFile);
        } finally {
            // Runs on every path: the watchdog is cancelled, the process destroyed, and the file
            // unlinked; the returned CollectFile still reads the data through its open descriptor.
            handle.cancel();
            process.destroy();
            outFile.delete();
        }
        return collectFile;
    }

    /**
     * Shared mutable Calendar; only formatTimestamp touches it, and that method is synchronized.
     */
    private static final Calendar calendar;

    public synchronized String formatTimestamp(long timestamp) {
        Calendar c = calendar;
        Intrinsics.checkNotNullExpressionValue(c, "sOne");
        c.setTimeInMillis(timestamp);
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        // Month gets +1 because Calendar months count from 0. The result is a four-digit year,
        // two-digit month, day, hour, minute and second, and three-digit milliseconds, in the
        // default time zone.
        String format = String.format(Locale.CHINA, "%04d.%02d.%02d-%02d.%02d.%02d.%03d",
                Arrays.copyOf(new Object[]{Integer.valueOf(c.get(Calendar.YEAR)),
                        Integer.valueOf(c.get(Calendar.MONTH) + 1),
                        Integer.valueOf(c.get(Calendar.DAY_OF_MONTH)),
                        Integer.valueOf(c.get(Calendar.HOUR_OF_DAY)),
                        Integer.valueOf(c.get(Calendar.MINUTE)),
                        Integer.valueOf(c.get(Calendar.SECOND)),
                        Integer.valueOf(c.get(Calendar.MILLISECOND))}, 7));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    /**
     * Function bound to a Process receiver so the scheduler can call destroy on it later.
     */
    private static final class ProcessDestroyTask extends FunctionReferenceImpl implements Function0 {

        public final void destroyProcess() {
            ((Process) this.receiver).destroy();
        }

        @Override
        public Object invoke() {
            destroyProcess();
            return Unit.INSTANCE;
        }

        ProcessDestroyTask(Object process) {
            super(0, process, Process.class, "destroy", "destroy()V", 0);
        }
    }

    /**
     * Copies at most entrySize bytes. With entrySize 10000, a first read of 8192 writes 8192 and
     * leaves 1808; a second read of 8192 writes only 1808 and ends the loop. If the stream ends
     * early the entry is shorter. The input is always closed and failures are rethrown unchecked.
     */
    private void writeZipEntry(ZipOutputStream zipOuts, InputStream ins, String entryName, int entrySize) {
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry = new ZipEntry(entryName);
            try {
                zipOuts.putNextEntry(entry);
                for (int nWrite = entrySize; nWrite > 0; ) {
                    int nRead = ins.read(buffer);
                    if (nRead == -1) {
                        break;
                    } else {
                        zipOuts.write(buffer, 0, (int)Math.min((double) nRead, (double)nWrite));
                    }
                    nWrite -= nRead;
                }
                zipOuts.closeEntry();
            } finally {
                IoUtils.close(ins);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * An empty list returns zipFile as given, without touching the disk. Otherwise any existing
     * file is replaced, files with size 0 get no entry, and size is cast to int; entries are named
     * after the CollectFile names, so duplicate names make putNextEntry throw.
     */
    public File zipFiles(File zipFile, int level, List<? extends CollectFile> data) {
        Intrinsics.checkNotNullParameter(zipFile, "zipFile");
        Intrinsics.checkNotNullParameter(data, "data");
        if (data.isEmpty()) {
            return zipFile;
        }
        zipFile.delete();
        try {
            ZipOutputStream zos = null;
            try {
                zos = new ZipOutputStream(new FileOutputStream(zipFile));
                zos.setLevel(level);
                for (CollectFile cf : data) {
                    if (cf.size > 0) {
                        // Reads through the descriptor rather than by path, which lets files
                        // already unlinked, as in runShell, still be zipped.
                        FileInputStream fis = new FileInputStream(cf.descriptor.getFileDescriptor());
                        String name = cf.name;
                        Intrinsics.checkNotNullExpressionValue(name, "name");
                        ShellFileUtils.INSTANCE.writeZipEntry(zos, fis, name, (int) cf.size);
                    }
                }
            } finally {
                // Closing the zip stream writes the central directory, and doing it in finally
                // also releases the file on failure.
                IoUtils.close(zos);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return zipFile;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    static {
        ShellFileUtils shellFileUtils = new ShellFileUtils();
        INSTANCE = shellFileUtils;
        calendar = Calendar.getInstance();
    }
}
