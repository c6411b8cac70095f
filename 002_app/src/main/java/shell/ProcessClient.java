package shell;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import ipc.aidl.ProcessCallback;
import ipc.aidl.ProcessInfo;
import ipc.aidl.RuntimeModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The shell service's "runtime" module: starts processes as the system side does and hands them
 * back as java.lang.Process, with the pipe ends the service gives.
 */
public final class ProcessClient extends ShellModule {
    private static volatile ProcessClient instance;

    private ProcessClient() {
        super("runtime");
    }

    public static ProcessClient getInstance() {
        ProcessClient local = instance;
        if (local != null) {
            return local;
        }
        synchronized (ProcessClient.class) {
            if (instance == null) {
                instance = new ProcessClient();
            }
            return instance;
        }
    }

    @Override
    protected IInterface asInterface(IBinder binder) {
        return RuntimeModule.Stub.asInterface(binder);
    }

    /**
     * Starts cmd with envs (null: the service's) in dir (null: the service's); newSession puts it
     * in its own session. Throws IOException when the module is not bound or the start fails.
     */
    public Process exec(String[] cmd, String[] envs, File dir, boolean newSession) throws IOException {
        RuntimeModule module = (RuntimeModule) service;
        if (module == null) {
            throw new IOException("runtime module not connected");
        }
        RemoteProcess process = new RemoteProcess(module);
        ProcessInfo info;
        try {
            info = module.startProcess(process.callback, cmd, envs, dir == null ? null : dir.getAbsolutePath(), newSession);
        } catch (RemoteException e) {
            throw new IOException("start process failed", e);
        }
        if (info == null) {
            throw new IOException("start process failed: " + String.join(" ", cmd));
        }
        process.setInfo(info);
        return process;
    }

    /**
     * The module tells only the pid, not the exit code: a process counts as ended once its pid is
     * gone from /proc, and then reports 0.
     */
    static final class RemoteProcess extends Process {
        final RuntimeModule module;
        final ProcessCallback.Stub callback = new ProcessCallback.Stub() {
            @Override
            public void onProcessReady(int pid) {
                synchronized (RemoteProcess.this) {
                    RemoteProcess.this.pid = pid;
                    RemoteProcess.this.notifyAll();
                }
            }
        };
        ProcessInfo info;
        int pid;
        private InputStream input = new ByteArrayInputStream(new byte[0]);
        private InputStream error = new ByteArrayInputStream(new byte[0]);
        private OutputStream output = new ByteArrayOutputStream();

        RemoteProcess(RuntimeModule module) {
            this.module = module;
        }

        synchronized void setInfo(ProcessInfo info) {
            this.info = info;
            if (info.pid > 0) {
                pid = info.pid;
            }
            if (info.stdout != null) {
                input = new ParcelFileDescriptor.AutoCloseInputStream(info.stdout);
            }
            if (info.stderr != null) {
                error = new ParcelFileDescriptor.AutoCloseInputStream(info.stderr);
            }
            if (info.stdin != null) {
                output = new ParcelFileDescriptor.AutoCloseOutputStream(info.stdin);
            }
        }

        @Override
        public synchronized OutputStream getOutputStream() {
            return output;
        }

        @Override
        public synchronized InputStream getInputStream() {
            return input;
        }

        @Override
        public synchronized InputStream getErrorStream() {
            return error;
        }

        private synchronized boolean alive() {
            return pid > 0 && new File("/proc/" + pid).exists();
        }

        @Override
        public int waitFor() throws InterruptedException {
            while (alive()) {
                Thread.sleep(50);
            }
            return 0;
        }

        @Override
        public int exitValue() {
            if (alive()) {
                throw new IllegalThreadStateException("process " + pid + " is running");
            }
            return 0;
        }

        @Override
        public void destroy() {
            ProcessInfo i;
            synchronized (this) {
                i = info;
            }
            if (i == null) {
                return;
            }
            try {
                module.releaseProcess(i.token);
            } catch (RemoteException e) {
                // the service is gone and took the process with it
            }
        }
    }
}
