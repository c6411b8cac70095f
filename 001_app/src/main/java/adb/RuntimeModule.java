/*
 * Starts and tracks processes run by the remote runtime module, and offers helpers that feed shell
 * commands to a process and collect its output. startProcess splits a command line into words.
 * startProcessWithArgs asks the remote side to execute them with the new RuntimeProcess's stub and
 * stores the task in processes under its token; removeProcess drops it again. When the connection
 * is lost or the module is released, every tracked process is terminated. runShell runs a local sh
 * from Runtime.exec, runShellCommand starts sh through the remote side, and both pass the process
 * to runCommands.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ipc.ProcessInfo;
import ipc.RuntimeInterface;
import ipc.RuntimeProxy;

import valberen.ipc.IValbeRenService;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.concurrent.FutureTask;

public final class RuntimeModule extends ServiceProxy {
    public static final File systemBinDir = new File("/system/bin");

    public static volatile RuntimeModule instance = null;
    public final SparseArray<RuntimeProcess> processes = new SparseArray<>();

    public RuntimeModule() {
        super("runtime", false);

        // Registration happens in the constructor, so the instance is already registered when
        // getInstance publishes it.
        ValbeRenClient.getInstance().registerModule(this);
    }

    public static void removeProcess(RuntimeModule module, ProcessInfo info) {
        synchronized (module.processes) {
            module.processes.remove(info.processToken);
        }
    }

    public static RuntimeModule getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (RuntimeModule.class) {
            if (instance == null) {
                instance = new RuntimeModule();
            }
        }
        return instance;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks, decoding each chunk with the platform default
     * charset. On IOException the trace is printed and the text read so far is returned.
     */
    public static String readStream(InputStream ris) {
        byte buf[] = new byte[1024];
        int len;
        StringBuilder sb = new StringBuilder();
        try {
            while ((len = ris.read(buf)) != -1) {
                sb.append(new String(buf, 0, len));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String runShell(String... cmds) {
        try {
            // A null environment makes the child inherit this process's environment, and
            // /system/bin is its working directory. An IOException comes back as stack-trace text,
            // not null.
            Process exec = Runtime.getRuntime().exec("/system/bin/sh", null, systemBinDir);
            return runCommands(exec, cmds);
        } catch (IOException e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        }
    }

    public static String runCommands(Process proc, String... cmds) {
        if (proc == null) return null;
        DataOutputStream os = null;
        InputStream rs = null;
        InputStream errs = null;
        try {
            os = new DataOutputStream(proc.getOutputStream());
            rs = proc.getInputStream();
            errs = proc.getErrorStream();
            for (String cmd : cmds) {
                os.write(cmd.getBytes());
                os.writeBytes("\n");
            }
            // exit is written last so the shell quits after the commands and its stdout reaches
            // end of stream, which readStream waits for.
            os.write("exit".getBytes());
            os.writeBytes("\n");
            os.flush();

            // stdout is drained before waitFor and stderr beside it, so a full pipe cannot stall
            // the child. stderr is used only when stdout is empty, so the two are never combined.
            final InputStream errStream = errs;
            FutureTask<String> errRead = new FutureTask<>(() -> readStream(errStream));
            new Thread(errRead, "runCommands-stderr").start();
            String ret = readStream(rs);
            String err = errRead.get();
            if (TextUtils.isEmpty(ret)) ret = err;
            proc.waitFor();
            proc.destroy();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        } finally {
            closeQuietly(os);
            closeQuietly(errs);
            closeQuietly(rs);
        }
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        IInterface inst = obj.queryLocalInterface("ashy.earl.valberen.module.IRuntimeModule");
        if (inst instanceof RuntimeInterface) {
            return (RuntimeInterface) inst;
        }
        RuntimeProxy proxy = new RuntimeProxy();
        proxy.remote = obj;
        return proxy;
    }

    @Override
    public final void onConnectionChanged(IValbeRenService service) {
        if (service == null) {
            synchronized (processes) {
                // The loop ends only if each terminate call removes that entry from processes.
                // Java locks are reentrant, so a removal on this thread that locks processes does
                // not block.
                while (processes.size() > 0) {
                    RuntimeProcess.terminate(processes.valueAt(0), -1);
                }
            }
        }
    }

    @Override
    public final void onRelease() {
        synchronized (processes) {
            while (processes.size() > 0) {
                RuntimeProcess.terminate(processes.valueAt(0), -1);
            }
        }
    }

    public final RuntimeProcess startProcess(File cwdDir, String prog) {
        // Words are split on whitespace with no quoting: "ls -l  /data" becomes ls, -l and /data.
        // A string of only spaces passes the empty check and yields no arguments.
        if (prog.isEmpty()) {
            throw new IllegalArgumentException("prog is empty");
        }
        StringTokenizer st = new StringTokenizer(prog);
        String[] args = new String[st.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = st.nextToken();
        }
        return startProcessWithArgs(args, cwdDir, false);
    }

    public final RuntimeProcess startProcessWithArgs(String[] args, File cwdDir, boolean redirect) {
        String cwd = (cwdDir == null) ? null : cwdDir.getAbsolutePath();
        RuntimeProcess task = new RuntimeProcess();
        RuntimeInterface b = (RuntimeInterface) binder;
        if (b == null) {
            return null;
        }
        try {
            // On RemoteException the trace is printed and the task is still returned, with no
            // process info and not stored in processes.
            ProcessInfo info = ((RuntimeProxy) b).execute(task.stub, args, cwd, redirect);
            RuntimeProcess.setProcessInfo(task, info);
            synchronized (processes) {
                processes.put(info.processToken, task);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return task;
    }

    public final String runShellCommand(String... cmds) {
        // The remote side starts sh with /system/bin as its working directory. runCommands uses
        // the returned RuntimeProcess as a Process and returns null if startProcessWithArgs gave
        // null.
        Process exec = startProcess(systemBinDir, "/system/bin/sh");
        return runCommands(exec, cmds);
    }
}
