package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Client side of "ashy.earl.valberen.module.IControlModule". Codes 1 (set callback) and 4 (command)
 * are sent by adb.ControlModule itself.
 */
public final class ControlModuleProxy implements IControlModule {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IControlModule";
    public IBinder remote;

    /**
     * Code 5 (1 sets the control callback, 4 runs a command). Returns the API calls the service
     * counted since the last fetch.
     */
    public final List<ApiCallingInfo> listControls() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(5, data, reply, 0);
            reply.readException();
            return reply.createTypedArrayList(ApiCallingInfo.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
