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
 * and closes out; it replies 1 when the dump was written and 0 when there is no such service or
 * the descriptor cannot be used here.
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
        boolean ok = false;
        try {
            IBinder service = name == null ? null : ServiceManager.getService(name);
            if (service != null && out != null) {
                service.dump(out.getFileDescriptor(), args == null ? new String[0] : args);
                ok = true;
            }
        } catch (Exception | LinkageError e) {
            ok = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        reply.writeNoException();
        reply.writeInt(ok ? 1 : 0);
        return true;
    }
}
