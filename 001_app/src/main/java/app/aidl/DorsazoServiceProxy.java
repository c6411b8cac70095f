/*
 * Turns each DorsazoService call into a synchronous binder transaction on the binder field, which
 * must be set before any call. Every method follows the same steps: obtain request and reply
 * parcels, write the interface token, write the arguments, transact with flags 0 so the caller
 * blocks until the reply arrives, call readException, then read the result, recycling both parcels
 * in finally. Methods whose interface signature has no throws clause catch every Throwable and
 * rethrow it unchecked through sneakyThrow.
 */
package app.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Synchronous proxy for IDorsazoService. It sends codes 1, 4, 5 and 7 to 13. The stub also
 * answers 2, 3, 6, 14 and 15, which no method here sends.
 */
public final class DorsazoServiceProxy implements DorsazoService {

    /**
     * Public and not set by any constructor, so the creator must assign it; a null value makes
     * every call throw NullPointerException.
     */
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void registerClient(DorsazoClient client) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must match the one DorsazoServiceStub passes to enforceInterface, or the
            // stub rejects the call with SecurityException, which readException then rethrows
            // here.
            data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
            // Writes the client's binder, giving the service a live reference to call back on; the
            // stub uses the local object when both sides share a process and wraps the binder in a
            // DorsazoClientProxy otherwise.
            data.writeStrongInterface(client);
            binder.transact(1, data, reply, 0);
            // Rethrows any exception the service wrote in place of writeNoException; with no
            // result to read, this is the last step.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getState() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
            // Code 4; the stub replies with writeNoException followed by one string, so
            // readException must come before readString to read in write order.
            binder.transact(4, data, reply, 0);
            reply.readException();
            // Null if the service returned null.
            String result = reply.readString();
            return result;
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws; neither may be touched afterwards.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
            // Code 5, same reply layout as getState.
            binder.transact(5, data, reply, 0);
            reply.readException();
            String result = reply.readString();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String queryConfig(String name) {
        // This signature has no throws clause, so RemoteException from transact and anything
        // readException rethrows are caught below and rethrown unchecked.
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
                data.writeString(name);
                // Code 7; the stub reads name back with readString before calling queryConfig.
                binder.transact(7, data, reply, 0);
                reply.readException();
                String result = reply.readString();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler that the
            // method ends here.
            throw sneakyThrow(th);
        }
    }

    @Override
    public String getDeviceId() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
                // Code 8: no arguments, one string back.
                binder.transact(8, data, reply, 0);
                reply.readException();
                String result = reply.readString();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public String getUuid() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
                // Code 9: no arguments, one string back.
                binder.transact(9, data, reply, 0);
                reply.readException();
                String result = reply.readString();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public String getSystemInfo() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
                // Code 10: no arguments, one string back.
                binder.transact(10, data, reply, 0);
                reply.readException();
                String result = reply.readString();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public String getAppVersion() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
                // Code 11: no arguments, one string back.
                binder.transact(11, data, reply, 0);
                reply.readException();
                String result = reply.readString();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public String getFirmwareVersion() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
                // Code 12: no arguments, one string back.
                binder.transact(12, data, reply, 0);
                reply.readException();
                String result = reply.readString();
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void reboot() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.server.aidl.IDorsazoService");
            // Code 13 with flags 0: nothing is sent or read, but the call still waits for the
            // reply, so it returns only after the service's reboot() has returned.
            binder.transact(13, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
