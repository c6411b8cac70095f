/*
 * Writes diagnostic text into a freshly recreated file: plain or formatted strings, and the output
 * of shell commands run through a /system/bin/sh process obtained from RuntimeModule. Every write
 * goes through the one FileOutputStream the constructor opens, and close() ends use of the writer.
 * Checked I/O failures in the constructor and writeText are rethrown unchanged through
 * sneakyThrow, while writeFormatted and dumpCommand declare IOException.
 */
package app.media;

import android.os.SystemClock;
import android.util.Log;

import app.pkg2.AppUtils;
import app.binding.ParcelDecoder;
import app.util4.Helpers;
import adb.RuntimeModule;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import kotlin.io.ByteStreamsKt;

public final class DumpWriter {
    public static final File SYSTEM_BIN_DIR = new File("/system/bin");
    public FileOutputStream outputStream;

    /**
     * Deletes any existing file and creates an empty one, so each writer starts from zero bytes;
     * if the delete or the create fails, an IOException is thrown.
     */
    public DumpWriter(File version) {
        FileOutputStream fileOutputStream;
        try {
            if ((version.exists() && !version.delete())) {
                throw new IOException(Helpers.concatFile(version, "Can't detele "));
            }
            if (!version.exists() && !version.createNewFile()) {
                throw new IOException(Helpers.concatFile(version, "Can't create "));
            }
            fileOutputStream = new FileOutputStream(version, false);
            outputStream = fileOutputStream;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void close() {
        ParcelDecoder.closeQuietly(outputStream);
        // Once outputStream is null, any further write fails, so close() must be the last call.
        this.outputStream = null;
    }

    public final void writeText(String str) {
        try {
            // getBytes() encodes with the platform default charset.
            byte[] data = str.getBytes();
            FileOutputStream outputStream = this.outputStream;
            int len = data.length;
            outputStream.write(data, 0, len);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void writeFormatted(String fmt, Object... args) throws IOException {
        // Locale.CHINA fixes number formatting regardless of the device locale.
        String formatted = String.format(Locale.CHINA, fmt, args);
        byte[] data = formatted.getBytes();
        FileOutputStream outputStream = this.outputStream;
        int len = data.length;
        outputStream.write(data, 0, len);
    }

    // Runs the command in a shell and copies its stdout (or stderr if stdout was empty) into the file.
    public final void dumpCommand(String command) throws IOException {
        // A header and a footer bracket each command's output, so several dumps can share one
        // file.
        writeFormatted("============= %s =============\n", command);
        InputStream stdout = null;
        DataOutputStream stdin = null;
        String[] commands = new String[1];
        commands[0] = command;
        InputStream stderr = null;
        // Timing starts before the shell is launched, so the footer's duration includes process
        // startup.
        long start = SystemClock.uptimeMillis();
        File runtimeDir = SYSTEM_BIN_DIR;
        String shellPath = "/system/bin/sh";
        Process process = RuntimeModule.getInstance().startProcess(runtimeDir, shellPath);
        int totalRead = 0;
        // With no process, nothing runs and the footer reports a size of 0.
        if (process != null) {
            try {
                stdin = new DataOutputStream(process.getOutputStream());
                stdout = process.getInputStream();
                stderr = process.getErrorStream();
                // stderr is drained beside stdout, so a command that fills it cannot stall.
                final InputStream errStream = stderr;
                FutureTask<byte[]> errRead = new FutureTask<>(() -> ByteStreamsKt.readBytes(errStream));
                new Thread(errRead, "dumpCommand-stderr").start();
                for (int i = 0; i < commands.length; i++) {
                    byte[] cmdBytes = commands[i].getBytes();
                    stdin.write(cmdBytes);
                    stdin.writeBytes("\n");
                }
                // Sending exit after the commands makes the shell quit, which closes its stdout,
                // so the read loop below reaches -1.
                String exitCmd = "exit";
                stdin.write(exitCmd.getBytes());
                stdin.writeBytes("\n");
                stdin.flush();
                OutputStream outStream = this.outputStream;
                byte[] buffer = new byte[1024];
                totalRead = 0;
                // Copies stdout in 1024-byte chunks, counting bytes; an IOException stops the
                // copy, but the method still collects stderr and waits for the process.
                while (true) {
                    int n;
                    try {
                        n = stdout.read(buffer);
                        if (n == -1) break;
                        outStream.write(buffer, 0, n);
                        totalRead += n;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // get() blocks until the stderr thread has read to end of stream.
                InputStream errCopy = new ByteArrayInputStream(errRead.get());
                // stderr is written only when stdout gave nothing; e.g. a command that prints just
                // an error still leaves that error in the file.
                if (totalRead == 0) {
                    OutputStream errOutStream = this.outputStream;
                    byte[] errBuffer = new byte[1024];
                    totalRead = 0;
                    while (true) {
                        int n;
                        try {
                            n = errCopy.read(errBuffer);
                            if (n == -1) break;
                            errOutStream.write(errBuffer, 0, n);
                            totalRead += n;
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                // waitFor() comes after both streams are drained, then destroy() frees the
                // process.
                process.waitFor();
                process.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    // The failure's stack trace goes into the dump file itself.
                    String stackTrace = Log.getStackTraceString(ex);
                    writeText(stackTrace);
                } catch (Exception e) {
                    // Only write failures are ignored here.
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                }
                // Reset, so the footer reports size 0 for a failed command even if some output was
                // copied.
                totalRead = 0;
            } finally {
                ParcelDecoder.closeQuietly(stdin);
                ParcelDecoder.closeQuietly(stderr);
                ParcelDecoder.closeQuietly(stdout);
            }
        }
        long elapsed = SystemClock.uptimeMillis();
        long durationMs = elapsed - start;
        // Example: 3000 bytes copied in 120 ms gives a footer of the form "write
        // <AppUtils.formatSize(3000)> use 120 ms".
        String sizeStr = AppUtils.formatSize(totalRead);
        writeFormatted("\n------------ write %s use %d ms -------------\n", sizeStr, durationMs);
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
