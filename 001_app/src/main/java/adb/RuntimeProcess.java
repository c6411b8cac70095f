package adb;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.core.ModuleStub;

import ipc.ProcessInfo;
import ipc.RuntimeInterface;
import ipc.RuntimeProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process that the runtime module runs in the shell service, seen as a java.lang.Process. Its
 * streams are the pipe ends in ProcessInfo; stub is the IProcessCallback through which the service
 * reports the exit code (ModuleStub kind 5, code 1).
 */
public final class RuntimeProcess extends Process {

    public final ModuleStub stub = new ModuleStub(this);
    public ProcessInfo info;
    public boolean exited;
    public int exitCode;

    private InputStream input;
    private InputStream error;
    private OutputStream output;

    /**
     * Takes the pipe ends of a started process. A null info (nothing started) leaves empty streams.
     */
    public static void setProcessInfo(RuntimeProcess process, ProcessInfo info) {
        synchronized (process) {
            process.info = info;
            if (info == null) {
                return;
            }
            if (info.stdout != null) {
                process.input = new ParcelFileDescriptor.AutoCloseInputStream(info.stdout);
            }
            if (info.stderr != null) {
                process.error = new ParcelFileDescriptor.AutoCloseInputStream(info.stderr);
            }
            if (info.stdin != null) {
                process.output = new ParcelFileDescriptor.AutoCloseOutputStream(info.stdin);
            }
        }
    }

    /**
     * The service's report that the process ended with state as its exit code.
     */
    public static void onProcessState(RuntimeProcess process, int state) {
        terminate(process, state);
    }

    /**
     * Marks the process ended with code, wakes waitFor and drops it from the runtime module's
     * table. A second call keeps the first code.
     */
    public static void terminate(RuntimeProcess process, int code) {
        ProcessInfo info;
        synchronized (process) {
            if (!process.exited) {
                process.exited = true;
                process.exitCode = code;
            }
            info = process.info;
            process.notifyAll();
        }
        RuntimeModule module = RuntimeModule.instance;
        if (module != null && info != null) {
            RuntimeModule.removeProcess(module, info);
        }
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        if (output == null) {
            output = new ByteArrayOutputStream();
        }
        return output;
    }

    @Override
    public synchronized InputStream getInputStream() {
        if (input == null) {
            input = new ByteArrayInputStream(new byte[0]);
        }
        return input;
    }

    @Override
    public synchronized InputStream getErrorStream() {
        if (error == null) {
            error = new ByteArrayInputStream(new byte[0]);
        }
        return error;
    }

    @Override
    public synchronized int waitFor() throws InterruptedException {
        while (!exited) {
            wait();
        }
        return exitCode;
    }

    @Override
    public synchronized int exitValue() {
        if (!exited) {
            throw new IllegalThreadStateException("process hasn't exited");
        }
        return exitCode;
    }

    /**
     * Asks the service to release the process and closes this side's pipe ends.
     */
    @Override
    public void destroy() {
        ProcessInfo current;
        synchronized (this) {
            current = info;
        }
        RuntimeModule module = RuntimeModule.instance;
        if (current != null && module != null && !exited) {
            RuntimeInterface b = (RuntimeInterface) module.binder;
            if (b != null) {
                try {
                    ((RuntimeProxy) b).releaseProcess(current.processToken);
                } catch (RemoteException ignored) {
                }
            }
        }
        closeQuietly(input);
        closeQuietly(error);
        closeQuietly(output);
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
