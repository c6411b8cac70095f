package app.bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.BoundFunction;
import app.im.IImCallback;
import app.job.FunctionArgTask;

/**
 * Binder stub for the IM callback. Each call is posted to the IpcImImpl main loop, so IpcImImpl is
 * called on that loop's thread, not on a binder thread.
 */
public final class ImCallbackStub extends Binder implements IImCallback {
    public final IpcImImpl el;

    public ImCallbackStub(IpcImImpl _el) {
        el = _el;
        attachInterface(this, "com.dorsazo.module.im.IImCallback");
    }

    @Override
    public void onStateChanged(final int state) {
        el.mainLoop.post(new FunctionArgTask(
                new ImCallbackAdapter(1, el, IpcImImpl.class, "onStateChanged", "onStateChanged(I)V", 0, 0),
                state));
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void onNewMsg(String p0, String p1) {
        // A message with a null user id or null content is dropped and never posted.
        if (p0 == null || p1 == null) {
            return;
        }
        el.mainLoop.post(new BoundFunction(new CallbackBridge(2, el, IpcImImpl.class, "onNewMsg", "onNewMsg(Ljava/lang/String;Ljava/lang/String;)V", 0, 0), p0, p1, 1));
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only call codes check the interface token; INTERFACE_TRANSACTION falls outside this
        // range and just answers with the descriptor.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.dorsazo.module.im.IImCallback");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("com.dorsazo.module.im.IImCallback");
            return true;
        }
        // Code 1 is onStateChanged, code 2 is onNewMsg. Neither writes to the reply, and unknown
        // codes go to Binder.
        switch (code) {
            case 1:
                this.onStateChanged(data.readInt());
                break;
            case 2:
                this.onNewMsg(data.readString(), data.readString());
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        return true;
    }
}
