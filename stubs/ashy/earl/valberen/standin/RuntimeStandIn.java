package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import ipc.ProcessInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ValbeRen app's "runtime" module ("ashy.earl.valberen.module.IRuntimeModule"),
 * used under Robolectric; it is not the real service. It runs the command on this machine with
 * ProcessBuilder, as the test's own user.
 * <p>
 * Code 1 startProcess(IProcessCallback callback, String[] args, String[] env "K=V", String cwd,
 * int redirect) replies 1 and a ProcessInfo (stdin, stdout, stderr pipe ends, pid, token);
 * stderr is null when redirect is set (stderr then goes to stdout). The pipe ends are named pipes
 * made with mkfifo (Robolectric's ParcelFileDescriptor.createPipe is a plain file, which has no
 * end of stream); ParcelFileDescriptor.createPipe is the fallback where mkfifo is missing. Once
 * the process has ended and its output is written, callback code 1 (one-way) gets the exit code.
 * A command that cannot start still gets a ProcessInfo, with no pipes, and exit code 127 (the
 * clients take no null answer). A program under /system/bin that this machine lacks is looked up
 * on the PATH by its name, and a missing working directory is left out. A command that would
 * power this machine down or restart it (reboot, shutdown, poweroff, halt, svc power) is not run:
 * it ends at once with exit code 0, as the device's own command would be taken.
 * Code 2 releaseProcess(int token) ends the process.
 */
public final class RuntimeStandIn extends StandInModule {

    public static final String CALLBACK_DESCRIPTOR = "ashy.earl.valberen.module.IProcessCallback";

    private final AtomicInteger nextToken = new AtomicInteger(1);
    private final Map<Integer, Process> processes = new ConcurrentHashMap<>();

    public RuntimeStandIn(Context context) {
        super(context, "runtime", ValbeRenStandInService.MODULE + "IRuntimeModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        switch (code) {
            case 1: {
                IBinder callback = data.readStrongBinder();
                String[] args = data.createStringArray();
                String[] env = data.createStringArray();
                String cwd = data.readString();
                boolean redirect = data.readInt() != 0;
                ProcessInfo info = start(callback, args, env, cwd, redirect);
                reply.writeNoException();
                reply.writeInt(1);
                // The pipe ends pass to the client and are closed on this side.
                info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case 2: {
                Process process = processes.get(data.readInt());
                if (process != null) {
                    process.destroy();
                }
                reply.writeNoException();
                return true;
            }
            default:
                return false;
        }
    }

    private ProcessInfo start(IBinder callback, String[] args, String[] env, String cwd, boolean redirect)
            throws IOException {
        ProcessInfo info = new ProcessInfo();
        info.processToken = nextToken.getAndIncrement();
        Process process = null;
        if (args != null && String.join(" ", args).matches("(?s).*\\b(reboot|shutdown|poweroff|halt|svc power)\\b.*")) {
            finish(callback, null, info.processToken, 0, null, null, null);
            return info;
        }
        if (args != null && args.length > 0) {
            String[] command = args.clone();
            File program = new File(command[0]);
            if (program.isAbsolute() && !program.exists()) {
                command[0] = program.getName();
            }
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(redirect);
            if (cwd != null && new File(cwd).isDirectory()) {
                builder.directory(new File(cwd));
            }
            if (env != null) {
                for (String entry : env) {
                    int eq = entry == null ? -1 : entry.indexOf('=');
                    if (eq > 0) {
                        builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
                    }
                }
            }
            try {
                process = builder.start();
            } catch (IOException e) {
                process = null;
            }
        }
        if (process == null) {
            finish(callback, null, info.processToken, 127, null, null, null);
            return info;
        }
        processes.put(info.processToken, process);
        info.pid = pidOf(process);
        File dir = Files.createTempDirectory("valberen-runtime").toFile();
        Thread out = null;
        Thread err = null;
        try {
            info.stdin = toProcess(dir, "stdin", process.getOutputStream());
            PipeFromProcess stdout = fromProcess(dir, "stdout", process.getInputStream());
            info.stdout = stdout.clientEnd;
            out = stdout.pump;
            if (!redirect) {
                PipeFromProcess stderr = fromProcess(dir, "stderr", process.getErrorStream());
                info.stderr = stderr.clientEnd;
                err = stderr.pump;
            }
        } catch (IOException e) {
            process.destroy();
        }
        finish(callback, process, info.processToken, -1, out, err, dir);
        return info;
    }

    /**
     * Waits in the background for the process and its output pumps, then reports the exit code.
     */
    private void finish(IBinder callback, Process process, int token, int failCode, Thread out, Thread err,
            File dir) {
        Thread waiter = new Thread(() -> {
            int code = failCode;
            try {
                if (process != null) {
                    code = process.waitFor();
                }
                if (out != null) {
                    out.join();
                }
                if (err != null) {
                    err.join();
                }
            } catch (InterruptedException ignored) {
            }
            processes.remove(token);
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                dir.delete();
            }
            if (callback != null) {
                Parcel data = Parcel.obtain();
                // An in-process callback gets a reply parcel too, in case it writes to it.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
                    data.writeInt(code);
                    callback.transact(1, data, reply, IBinder.FLAG_ONEWAY);
                } catch (RemoteException | RuntimeException ignored) {
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }, "valberen-runtime-" + token);
        waiter.setDaemon(true);
        waiter.start();
    }

    private static final class PipeFromProcess {
        ParcelFileDescriptor clientEnd;
        Thread pump;
    }

    /**
     * A pipe the client reads from; a pump copies the process stream into it and closes it at the
     * end of the stream.
     */
    private static PipeFromProcess fromProcess(File dir, String name, InputStream from) throws IOException {
        PipeFromProcess pipe = new PipeFromProcess();
        File fifo = new File(dir, name);
        if (mkfifo(fifo)) {
            // Both opens of a named pipe wait for the other side: this side opens in the pump.
            pipe.pump = pump(name, from, () -> new FileOutputStream(fifo));
            pipe.clientEnd = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            ParcelFileDescriptor[] ends = ParcelFileDescriptor.createPipe();
            pipe.pump = pump(name, from, () -> new ParcelFileDescriptor.AutoCloseOutputStream(ends[1]));
            pipe.clientEnd = ends[0];
        }
        return pipe;
    }

    /**
     * A pipe the client writes to; a pump copies it into the process's stdin.
     */
    private static ParcelFileDescriptor toProcess(File dir, String name, OutputStream to) throws IOException {
        File fifo = new File(dir, name);
        if (mkfifo(fifo)) {
            startDaemon("valberen-" + name, () -> copyInto(() -> new FileInputStream(fifo), to));
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
        ParcelFileDescriptor[] ends = ParcelFileDescriptor.createPipe();
        startDaemon("valberen-" + name,
                () -> copyInto(() -> new ParcelFileDescriptor.AutoCloseInputStream(ends[0]), to));
        return ends[1];
    }

    private interface Opener<T> {
        T open() throws IOException;
    }

    private static Thread pump(String name, InputStream from, Opener<OutputStream> opener) {
        return startDaemon("valberen-" + name, () -> {
            byte[] buf = new byte[8192];
            OutputStream out = null;
            try {
                out = opener.open();
            } catch (IOException ignored) {
            }
            try {
                int n;
                while ((n = from.read(buf)) != -1) {
                    if (out != null) {
                        try {
                            out.write(buf, 0, n);
                            out.flush();
                        } catch (IOException e) {
                            // The client closed its end: keep draining so that the process is not
                            // stalled on a full pipe.
                            closeQuietly(out);
                            out = null;
                        }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                closeQuietly(out);
                closeQuietly(from);
            }
        });
    }

    private static void copyInto(Opener<InputStream> opener, OutputStream to) {
        InputStream in = null;
        try {
            in = opener.open();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                to.write(buf, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(in);
            closeQuietly(to);
        }
    }

    private static Thread startDaemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static boolean mkfifo(File fifo) {
        try {
            Process p = new ProcessBuilder("mkfifo", fifo.getAbsolutePath()).redirectErrorStream(true).start();
            p.getInputStream().close();
            return p.waitFor() == 0 && fifo.exists();
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private static int pidOf(Process process) {
        try {
            Object pid = Process.class.getMethod("pid").invoke(process);
            return ((Number) pid).intValue();
        } catch (Exception | LinkageError e) {
            return -1;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
