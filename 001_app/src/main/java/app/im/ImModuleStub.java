/*
 * Receives IImModule binder calls for an ImModuleService. onTransact checks the interface token
 * for call codes, reads the arguments and calls the matching method. That method then acts on the
 * service: callbacks go into its RemoteCallbackList, messages go to its ImManager and the state is
 * read under the service's lock.
 */
package app.im;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for "IImModule". Transaction codes 1, 2 and 3 map to registerCallback, sendMessage
 * and currentState.
 */
public final class ImModuleStub extends Binder implements IImModule {

    public static final int DEFAULT_CODE = 0;
    public final ImModuleService module;

    public ImModuleStub(ImModuleService service) {
        super();
        attachInterface(this, "com.dorsazo.module.im.IImModule");
        this.module = service;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int i, Parcel p, Parcel reply, int f) throws RemoteException {
        // Codes 1 through 0xFFFFFF are call transactions, so the caller must have written this
        // interface's token. Parcel.enforceInterface throws SecurityException when it differs.
        if (i >= 1 && i <= 0xFFFFFF) {
            p.enforceInterface("com.dorsazo.module.im.IImModule");
        }
        // The interface query code lies outside that range. It is answered with the descriptor and
        // no token check.
        if (i == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.dorsazo.module.im.IImModule");
            return true;
        }
        int k;
        switch(i) {
            case 1: {
                IBinder binder = p.readStrongBinder();
                IImCallback imCallback;
                if (binder == null) {
                    imCallback = null;
                } else {
                    // A binder from the same process returns the local callback object. A remote
                    // one is wrapped in a proxy that keeps the binder.
                    IInterface local = binder.queryLocalInterface("com.dorsazo.module.im.IImCallback");
                    if (local != null && local instanceof IImCallback) {
                        imCallback = (IImCallback) local;
                    } else {
                        ImCallbackProxy proxy = new ImCallbackProxy();
                        proxy.remote = binder;
                        imCallback = proxy;
                    }
                }
                // The int that follows the binder is read but not used
                p.readInt();
                // A null binder yields a null callback, which registerCallback ignores, but the
                // call still replies with no exception.
                registerCallback(imCallback);
                reply.writeNoException();
                return true;
            }
            case 2:
                // The receiver is read before the message, so callers must write them in that
                // order. Nothing is written to reply for this code.
                sendMessage(p.readString(), p.readString());
                return true;
            case 3:
                // writeNoException comes before the int, so the client reads the exception header
                // first and the state second.
                k = currentState();
                reply.writeNoException();
                reply.writeInt(k);
                return true;
            default:
                // Other codes go to Binder's default handling.
                return super.onTransact(i, p, reply, f);
        }
    }

    @Override
    public final void registerCallback(IImCallback imCallback) {
        // Null callbacks are dropped, so the callback list only holds non-null entries.
        if (imCallback == null) {
            return;
        }
        module.callbacks.register(imCallback);
    }

    @Override
    public final void sendMessage(String receiver, String msg) {
        ImManager manager = module.bridge;
        // The call is dropped with no error when either string is null.
        if (receiver == null || msg == null) {
            return;
        }
        manager.sendMsg(receiver, msg);
    }

    @Override
    public final int currentState() {
        ImModuleService service = module;
        int state;
        // The state is read under the service's monitor, so any writer must hold the same lock
        // for the update to be seen.
        synchronized (service) {
            state = service.state;
        }
        return state;
    }
}
