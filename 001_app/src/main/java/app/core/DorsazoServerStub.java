package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.ParcelDecoder;
import app.ipc.IDorsazoServer;

/**
 * Binder that serves module lookup (code 1) and the server version (code 2).
 */
public final class DorsazoServerStub extends Binder implements IDorsazoServer {
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int getVersion() {
        return ServerState.serverVersion;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String interfaceName;
        // Codes 1 to 16777215 (IBinder.LAST_CALL_TRANSACTION) are user calls and must carry this
        // interface's token.
        if (code >= 1 && code <= 16777215) {
            interfaceName = "com.dorsazo.server.IDorsazoServer";
            data.enforceInterface(interfaceName);
        }
        // IBinder.INTERFACE_TRANSACTION: replies with the descriptor without any exception header.
        if (code == 1598968902) {
            interfaceName = "com.dorsazo.server.IDorsazoServer";
            reply.writeString(interfaceName);
            return true;
        }
        switch (code) {
            case 1: {
                String moduleName = data.readString();
                IBinder binder = this.getModule(moduleName);
                reply.writeNoException();
                // The binder may be null when the lookup fails or finds nothing.
                reply.writeStrongBinder(binder);
                return true;
            }
            case 2: {
                int version = ServerState.serverVersion;
                reply.writeNoException();
                reply.writeInt(version);
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public IBinder getModule(String name) {
        // Any failure during lookup is printed and turned into null, so the transaction still
        // replies normally.
        try {
            IBinder binder = ModuleManager.getModuleBinder(name);
            Object[] args = new Object[]{"getModule[" + name + "] by  -> " + name + '@' + (binder != null ? binder.hashCode() : null)};
            if (ParcelDecoder.isLoggable()) {
                ParcelDecoder.logWarning("DorsazoServer", null, (String)args[0], null);
            }
            return binder;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static final int VERSION = 0;
}
