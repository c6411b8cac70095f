package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.ParcelDecoder;

/**
 * Binder callback whose kind chooses its descriptor. Kind 1 attaches the register descriptor, and
 * every other kind attaches the unregister one.
 */
public final class CallbackStub extends Binder implements IInterface {
    public final YumStmManager owner;
    public final int kind;

    public CallbackStub(YumStmManager owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        switch (kind) {
            case 1:
                this.attachInterface(this, "com.yum.atm.IRegisterCallback");
                break;
            default:
                this.attachInterface(this, "com.yum.atm.IUnRegisterCallback");
                break;
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Kind 0 answers as the unregister callback. Every other kind answers as the register
        // callback.
        switch (this.kind) {
            case 0: {
                switch (code) {
                    case 1: {
                        String interfaceName = "com.yum.atm.IUnRegisterCallback";
                        // Rejects a parcel written for another interface before any payload is
                        // read.
                        data.enforceInterface(interfaceName);
                        YumStmManager owner = this.owner;
                        // State is saved only on the success code. The failure code only logs.
                        YumStmManager.saveState(owner);
                        Object[] args = new Object[]{"stmUnRegister ok"};
                        if (ParcelDecoder.isLoggable()) {
                            ParcelDecoder.logWarning("YumStmManager", null, (String)args[0], null);
                        }
                        reply.writeNoException();
                        return true;
                    }
                    case 2: {
                        String interfaceName = "com.yum.atm.IUnRegisterCallback";
                        data.enforceInterface(interfaceName);
                        StringBuilder sb = new StringBuilder();
                        // The int must be read before the string, in the same order the caller
                        // wrote them.
                        int code2 = data.readInt();
                        String msg = data.readString();
                        sb.append("stmUnRegister failed: code=")
                          .append(code2)
                          .append(", msg=")
                          .append(msg);
                        String logMsg = sb.toString();
                        if (ParcelDecoder.isLoggable()) {
                            ParcelDecoder.logVerbose("YumStmManager", null, logMsg, null);
                        }
                        reply.writeNoException();
                        return true;
                    }
                    // IBinder.INTERFACE_TRANSACTION: replies with the descriptor and skips the
                    // interface check.
                    case 1598968902: {
                        String interfaceName = "com.yum.atm.IUnRegisterCallback";
                        reply.writeString(interfaceName);
                        return true;
                    }
                }
                // Unknown codes go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
            default: {
                switch (code) {
                    case 1: {
                        String interfaceName = "com.yum.atm.IRegisterCallback";
                        data.enforceInterface(interfaceName);
                        YumStmManager owner = this.owner;
                        YumStmManager.saveState(owner);
                        Object[] args = new Object[]{"stmRegister ok"};
                        if (ParcelDecoder.isLoggable()) {
                            ParcelDecoder.logWarning("YumStmManager", null, (String)args[0], null);
                        }
                        reply.writeNoException();
                        return true;
                    }
                    case 2: {
                        String interfaceName = "com.yum.atm.IRegisterCallback";
                        data.enforceInterface(interfaceName);
                        StringBuilder sb = new StringBuilder();
                        int code2 = data.readInt();
                        String msg = data.readString();
                        sb.append("stmRegister failed: code=")
                          .append(code2)
                          .append(", msg=")
                          .append(msg);
                        String logMsg = sb.toString();
                        if (ParcelDecoder.isLoggable()) {
                            ParcelDecoder.logVerbose("YumStmManager", null, logMsg, null);
                        }
                        reply.writeNoException();
                        return true;
                    }
                    case 1598968902: {
                        String interfaceName = "com.yum.atm.IRegisterCallback";
                        reply.writeString(interfaceName);
                        return true;
                    }
                }
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
