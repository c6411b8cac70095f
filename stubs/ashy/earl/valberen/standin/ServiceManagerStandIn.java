package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;

import java.io.IOException;

/**
 * Stand-in for the ValbeRen app's "service" module
 * ("ashy.earl.valberen.module.IServiceManagerModule"), used under Robolectric; it is not the real
 * service. Code 1 execute(String name, String[] args, int present + ParcelFileDescriptor out)
 * dumps the system service that android.os.ServiceManager knows under name, with args, into out
 * and closes out; it replies 1 when the service is there (the dump is written on a thread of its
 * own, see dump) and 0 when there is no such service or no descriptor.
 */
public final class ServiceManagerStandIn extends StandInModule {

    public ServiceManagerStandIn(Context context) {
        super(context, "service", ValbeRenStandInService.MODULE + "IServiceManagerModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        if (code != 1) {
            return false;
        }
        String name = data.readString();
        String[] args = data.createStringArray();
        ParcelFileDescriptor out = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
        IBinder service = name == null ? null : ServiceManager.getService(name);
        boolean ok = service != null && out != null;
        if (ok) {
            new Thread(() -> dump(service, args == null ? new String[0] : args, out), "service-dump").start();
        } else if (out != null) {
            close(out);
        }
        reply.writeNoException();
        reply.writeInt(ok ? 1 : 0);
        return true;
    }

    /**
     * Under Robolectric a descriptor read from a parcel opens only once its sender has closed its
     * own copy (the client does right after this call), so the dump waits for that (at most 5 s).
     */
    private static void dump(IBinder service, String[] args, ParcelFileDescriptor out) {
        try {
            java.io.FileDescriptor fd = null;
            for (long end = System.currentTimeMillis() + 5_000; fd == null; ) {
                try {
                    fd = out.getFileDescriptor();
                } catch (RuntimeException e) {
                    if (System.currentTimeMillis() > end) return;
                    Thread.sleep(10);
                }
            }
            service.dump(fd, args);
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private static void close(ParcelFileDescriptor out) {
        try {
            out.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
