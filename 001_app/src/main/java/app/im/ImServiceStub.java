/*
 * Receives IImService binder calls for an ImService: code 1 registers a client, 2 returns a status
 * string and 3 sends a message. Each handler checks the interface token, reads its arguments and
 * acts on the ImService's callback list, ImManager or status listener.
 */
package app.im;

import app.aidl.ImClient;
import app.aidl.ImClientProxy;
import app.aidl.ImService2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.server.im.ImService;

public final class ImServiceStub extends Binder implements ImService2 {

    public static final int DEFAULT_CODE = 0;
    public final ImService service;

    public ImServiceStub(ImService service) {
        super();
        attachInterface(this, "com.dorsazo.server.aidl.IImService");
        this.service = service;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int i, Parcel p, Parcel reply, int f) throws RemoteException {
        // Call codes 1 through 0xFFFFFF need this interface's token in the parcel, or
        // enforceInterface throws SecurityException.
        if (i >= 1 && i <= 0xFFFFFF) {
            p.enforceInterface("com.dorsazo.server.aidl.IImService");
        }
        // The interface query bypasses the token check and replies with the descriptor.
        if (i == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.dorsazo.server.aidl.IImService");
            return true;
        }
        switch (i) {
            case 1: {
                IBinder binder = p.readStrongBinder();
                ImClient imClient;
                if (binder == null) {
                    imClient = null;
                } else {
                    // A same-process binder resolves to the local ImClient. Any other binder is
                    // wrapped in an ImClientProxy holding it.
                    IInterface local = binder.queryLocalInterface("com.dorsazo.server.aidl.IImClient");
                    if (local != null && local instanceof ImClient) {
                        imClient = (ImClient) local;
                    } else {
                        ImClientProxy proxy = new ImClientProxy();
                        proxy.binder = binder;
                        imClient = proxy;
                    }
                }
                // A null binder gives a null client, which registerClient skips.
                registerClient(imClient);
                reply.writeNoException();
                return true;
            }
            case 2:
                // The reply holds the exception header and then the listener's current status
                // string.
                String version = getVersion();
                reply.writeNoException();
                reply.writeString(version);
                return true;
            case 3:
                // The receiver is read before the message. The reply gets only the exception
                // header.
                sendMessage(p.readString(), p.readString());
                reply.writeNoException();
                return true;
            default:
                // Unknown codes fall through to Binder's own handling.
                return super.onTransact(i, p, reply, f);
        }
    }

    @Override
    public final void registerClient(ImClient imClient) {
        if (imClient == null) {
            return;
        }
        service.callbackList.register(imClient);
    }

    @Override
    public final void sendMessage(String receiver, String msg) {
        ImManager manager = service.imManager;
        // A null receiver or message ends the call without sending or signalling an error.
        if (receiver == null || msg == null) {
            return;
        }
        manager.sendMsg(receiver, msg);
    }

    @Override
    public final String getVersion() {
        ImStatusListener listener = service.imListener;
        String status;
        // The status is read under the listener's monitor, so a writer must hold the same lock for
        // a new value to be seen.
        synchronized (listener) {
            status = listener.status;
        }
        return status;
    }
}
