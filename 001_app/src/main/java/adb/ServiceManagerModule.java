/*
 * Runs a command through the remote service-manager module and returns its output through a pipe.
 * openPipe creates the pipe, gives the write end to the remote execute call and returns the read
 * end as a ParcelFileInput. readOutput drains that stream into a string. The caller owns a stream
 * returned by openPipe and must close it.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import app.binding.ParcelDecoder;

import ipc.ParcelFileInput;
import ipc.ServiceManagerModuleInterface;
import ipc.ServiceManagerModuleProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ServiceManagerModule extends ServiceProxy {

    public static volatile ServiceManagerModule INST = null;

    public ServiceManagerModule(String name, boolean autoBind) {
        super(name, autoBind);
    }

    public static ServiceManagerModule getInstance() {
        if (INST != null) {
            return INST;
        }

        synchronized (ServiceManagerModule.class) {
            if (INST == null) {
                INST = new ServiceManagerModule("service", true);
            }
        }
        return INST;
    }

    @Override
    public final IInterface createInterface(IBinder obj) {
        IInterface inst = obj.queryLocalInterface("ashy.earl.valberen.module.IServiceManagerModule");
        if (inst instanceof ServiceManagerModuleInterface) {
            return (ServiceManagerModuleInterface) inst;
        }
        ServiceManagerModuleProxy proxy = new ServiceManagerModuleProxy();
        proxy.remote = obj;
        return proxy;
    }

    public final ParcelFileInput openPipe(String[] cmd, String envp) {
        ParcelFileDescriptor[] fds;
        try {
            fds = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            boolean success = false;
            // The read end is wrapped first so that each failure path below can close it.
            ParcelFileInput result = new ParcelFileInput(fds[0]);
            ParcelFileDescriptor to = fds[1];
            // An empty envp closes the read end and throws; the finally block still closes the
            // write end, so neither descriptor stays open.
            if (TextUtils.isEmpty(envp)) {
                ParcelDecoder.closeQuietly(result);
                throw new NullPointerException("name is null");
            }
            if (to == null) {
                throw new NullPointerException("to is null");
            }
            ServiceManagerModuleInterface b = (ServiceManagerModuleInterface) binder;
            if (b != null) {
                try {
                    success = ((ServiceManagerModuleProxy) b).execute(envp, cmd, to);
                } catch (RemoteException ignored) {
                }
            }
            if (success) {
                return result;
            }
            // On a failed or skipped remote call the read end is closed here and null is returned.
            ParcelDecoder.closeQuietly(result);
        } finally {
            // The write end belongs to the remote side once handed over
            ParcelDecoder.closeQuietly(fds[1]);
        }
        return null;
    }

    public final String readOutput(String[] cmd, String envp) {
        ParcelFileInput fis = openPipe(cmd, envp);
        if (fis == null) {
            return null;
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            // Reads until the remote side closes its write end. The bytes are joined before
            // decoding, so multi-byte characters are not split; decoding uses the platform default
            // charset.
            while ((read = fis.read(buffer)) != -1) {
                bao.write(buffer, 0, read);
            }
            return new String(bao.toByteArray());
        } catch (IOException e) {
            // On IOException, null is returned and any partial output is dropped; the finally
            // block closes the stream in every case.
            e.printStackTrace();
        } finally {
            ParcelDecoder.closeQuietly(fis);
        }
        return null;
    }
}
