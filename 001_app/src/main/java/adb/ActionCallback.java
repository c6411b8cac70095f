/*
 * Receives calls on a local binder object from a remote module and hands each call to another
 * thread, so the work does not run inside the binder call. The constructor picks one of two roles.
 * Kind 0 answers the update-engine callback descriptor and queues ProgressUpdate or FilterResult
 * tasks on a MessageLoop for a MultiDispatcher. Kind 1 answers the action-listener descriptor and
 * posts BackgroundTask or ListenerNotifier runnables to a Handler on the given Looper. target and
 * listener are stored as Object and cast back in onTransact according to kind, so each pair must
 * come from the same constructor.
 */
package adb;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import app.core.BackgroundTask;
import app.job.MessageLoop;
import app.profile.install.MultiDispatcher;

import java.util.Objects;

public final class ActionCallback extends Binder implements IInterface {
    public final int kind;
    public final Object target; // Handler, MessageLoop
    public final Object listener;

    public ActionCallback(Looper looper, ValueListener listener) {
        this.kind = 1;
        this.attachInterface(this, "ashy.earl.valberen.module.IActionListener");
        this.target = new Handler(looper);
        this.listener = listener;
    }

    public ActionCallback(MessageLoop loop, MultiDispatcher dispatcher) {
        this.kind = 0;
        this.target = loop;
        this.listener = dispatcher;
        this.attachInterface(this, "ashy.earl.valberen.module.IUpdateEngineCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int methodId, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (kind) {
            case 0: {
                // Codes 1 to 16777215 are the user call range, FIRST_CALL_TRANSACTION to
                // LAST_CALL_TRANSACTION, so only those codes must carry the descriptor token.
                // enforceInterface throws SecurityException when the token does not match.
                if (methodId >= 1 && methodId <= 16777215) {
                    data.enforceInterface("ashy.earl.valberen.module.IUpdateEngineCallback");
                }

                // INTERFACE_TRANSACTION lies above that range and is answered with the descriptor,
                // so a caller can identify this object.
                if (methodId == IBinder.INTERFACE_TRANSACTION) {
                    reply.writeString("ashy.earl.valberen.module.IUpdateEngineCallback");
                    return true;
                }

                MessageLoop loop = (MessageLoop) target;
                switch (methodId) {
                    // Code 1 carries an int status and then a float progress, read in that order,
                    // and no reply is written for it.
                    case 1: {
                        int a1 = data.readInt();
                        float a2 = data.readFloat();
                        loop.post(new ProgressUpdate(this, a1, a2));
                        return true;
                    }
                    case 2: {
                        int res = data.readInt();
                        loop.post(new FilterResult(res, this));
                        return true;
                    }
                }

                // Any other code goes to Binder, which handles its own system transactions and
                // returns false for the rest.
                return super.onTransact(methodId, data, reply, flags);
            }

            default: {
                if (methodId >= 1 && methodId <= 16777215) {
                    data.enforceInterface("ashy.earl.valberen.module.IActionListener");
                }

                if (methodId == IBinder.INTERFACE_TRANSACTION) {
                    reply.writeString("ashy.earl.valberen.module.IActionListener");
                    return true;
                }

                Handler handler = (Handler) target;
                switch (methodId) {
                    case 1: {
                        ValueListener listener = (ValueListener) this.listener;
                        // Code 1 carries no arguments, and requireNonNull throws before anything
                        // is posted if no listener was given.
                        Objects.requireNonNull(listener);
                        handler.post(new BackgroundTask(10, listener));
                        // writeNoException lets readException on the caller's reply succeed.
                        reply.writeNoException();
                        return true;
                    }
                    case 2: {
                        int res = data.readInt();
                        handler.post(new ListenerNotifier(res, this));
                        reply.writeNoException();
                        return true;
                    }
                }

                return super.onTransact(methodId, data, reply, flags);
            }
        }
    }
}
