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
    public final void startModule(String str, String str2, boolean z, String str3, ShellData shellData) {
        // The call is dropped without a reply while the owner has no listener or either required
        // string is null.
        ShellHandler shellHandler = owner.listener;
        if (shellHandler != null
                && str != null
                && str2 != null) {
            shellHandler.handleModule(str, str2, z, str3, shellData);
        }
    }

    @Override
    public final void sendCommand(String str, CmdInfo cmdInfo) {
        ShellHandler shellHandler = owner.listener;
        if (shellHandler != null) {
            MultiDispatcher shell = owner.shell;
            if (str != null) {
                shellHandler.handleCommand(shell, str, cmdInfo);
            }
        }
    }

    @Override
    public final void registerCallback(String str, ShellCallback shellCallback) {
        // A null name or callback is ignored rather than registered.
        if (str != null
                && shellCallback != null) {
            owner.registerCallback(str, shellCallback);
        }
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        ShellCallback shellCallback = null;
        // Only user codes, FIRST_CALL_TRANSACTION through LAST_CALL_TRANSACTION, carry the
        // interface token; system codes such as INTERFACE_TRANSACTION do not.
        if (i >= 1 && i <= 16777215) {
            parcel.enforceInterface(DESCRIPTOR);
        }
        if (i == INTERFACE_TRANSACTION) {
            parcel2.writeString(DESCRIPTOR);
            return true;
        } else if (i == TRANSACTION_registerCallback) {
            String readString = parcel.readString();
            IBinder readStrongBinder = parcel.readStrongBinder();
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
            parcel.readInt();
            registerCallback(readString, shellCallback);
            parcel2.writeNoException();
            return true;
        } else if (i == TRANSACTION_sendCommand) {
            // A leading int says whether a CmdInfo follows, and zero yields null. Reads must match
            // the caller's write order.
            sendCommand(parcel.readString(), parcel.readInt() != 0 ? (CmdInfo) CmdInfo.CREATOR.createFromParcel(parcel) : null);
            parcel2.writeNoException();
            return true;
        } else if (i != TRANSACTION_startModule) {
            // Unknown codes go to Binder, which handles the remaining system transactions.
            return super.onTransact(i, parcel, parcel2, i2);
        } else {
            // Read order must match the writer: two strings, a boolean sent as an int, a string,
            // then a ShellData behind a presence flag.
            startModule(parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readString(), parcel.readInt() != 0 ? (ShellData) ShellData.CREATOR.createFromParcel(parcel) : null);
            parcel2.writeNoException();
            return true;
        }
    }

}
