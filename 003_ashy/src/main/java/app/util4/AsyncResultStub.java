package app.util4;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The app side of the server's result callback ("com.dorsazo.open_bridge.IResultCallback", the
 * server holds it as openbridge.ipc.ResultReceiver): code 1 carries a bundle (int marker, then the
 * bundle) and a message, and ends in deliverResult.
 */
public abstract class AsyncResultStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.dorsazo.open_bridge.IResultCallback";

    public AsyncResultStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void deliverResult(Bundle data, String errorMessage);

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        String message = data.readString();
        deliverResult(bundle, message);
        reply.writeNoException();
        return true;
    }
}
