package app.console;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.profile.install.MultiDispatcher;
import app.shell.ipc.ShellCallback;
import app.shell.ipc.ShellCallbackProxy;
import app.shell.ipc.ShellHandler;
import app.shell.ipc.ShellModule;
import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellData;

/**
 * Binder stub for the shell module: it unmarshals incoming transactions and forwards them to the
 * owning service.
 */
public final class ShellModuleStub extends Binder implements ShellModule {
    private static final String DESCRIPTOR = "com.dorsazo.module.shell.IShellModule";
    private static final int TRANSACTION_registerCallback = 1;
    private static final int TRANSACTION_sendCommand = 2;
    private static final int TRANSACTION_startModule = 3;

    public final RemoteCallbackService owner;

    public ShellModuleStub(RemoteCallbackService service) {
        owner = service;
        // Registering under the descriptor lets callers in the same process get this object back
        // from queryLocalInterface.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void startModule(String id, String type, boolean detached, String tmpdir, ShellData initialData) {
        // The call is dropped without a reply while the owner has no listener or either required
        // string is null.
        ShellHandler shellHandler = owner.listener;
        if (shellHandler != null
                && id != null
                && type != null) {
            shellHandler.handleModule(id, type, detached, tmpdir, initialData);
        }
    }

    @Override
    public final void sendCommand(String command, CmdInfo info) {
        ShellHandler shellHandler = owner.listener;
        if (shellHandler != null) {
            MultiDispatcher shell = owner.shell;
            if (command != null) {
                shellHandler.handleCommand(shell, command, info);
            }
        }
    }

    @Override
    public final void registerCallback(String namespace, ShellCallback shellCallback) {
        // A null name or callback is ignored rather than registered.
        if (namespace != null
                && shellCallback != null) {
            owner.registerCallback(namespace, shellCallback);
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        ShellCallback shellCallback = null;
        // Only user codes, FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION, carry the
        // interface token; system codes such as INTERFACE_TRANSACTION do not.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface(DESCRIPTOR);
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        } else if (code == TRANSACTION_registerCallback) {
            String readString = data.readString();
            IBinder readStrongBinder = data.readStrongBinder();
            if (readStrongBinder != null) {
                IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.dorsazo.module.shell.IShellCallback");
                if (queryLocalInterface == null
                        || !(queryLocalInterface instanceof ShellCallback)) {
                    // remote callback: wrap the binder in a proxy
                    ShellCallbackProxy proxy = new ShellCallbackProxy();
                    proxy.remote = readStrongBinder;
                    shellCallback = proxy;
                } else {
                    shellCallback = (ShellCallback) queryLocalInterface;
                }
            }
            // This int follows the binder in the parcel and is read only to keep the read position
            // in step with the writer.
            data.readInt();
            registerCallback(readString, shellCallback);
            reply.writeNoException();
            return true;
        } else if (code == TRANSACTION_sendCommand) {
            // A leading int says whether a CmdInfo follows, and zero yields null. Reads must match
            // the caller's write order.
            sendCommand(data.readString(), data.readInt() != 0 ? (CmdInfo) CmdInfo.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        } else if (code != TRANSACTION_startModule) {
            // Unknown codes go to Binder, which handles the remaining system transactions.
            return super.onTransact(code, data, reply, flags);
        } else {
            // Read order must match the writer: two strings, a boolean sent as an int, a string,
            // then a ShellData behind a presence flag.
            startModule(data.readString(), data.readString(), data.readInt() != 0, data.readString(), data.readInt() != 0 ? (ShellData) ShellData.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }
    }

}
