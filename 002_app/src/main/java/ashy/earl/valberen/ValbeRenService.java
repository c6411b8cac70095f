/*
 * Declares a two-call Binder interface, getVersion and getService, with a Stub helper that turns
 * an IBinder into a ValbeRenService. Inside the same process, asInterface returns the local
 * object. Otherwise a proxy writes the interface token and arguments into a Parcel, sends it with
 * transaction code 1 or 2, then reads back an exception status and the result.
 */
package ashy.earl.valberen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. The proxy marshals calls under the descriptor
 * "ashy.earl.valberen.IValbeRenService", which the receiving side must also use.
 */
public interface ValbeRenService extends IInterface {
    IBinder getService(String module) throws RemoteException;
    
    int getVersion();
    
    abstract class Stub extends Binder implements ValbeRenService {
        
        /**
         * A null binder gives null. queryLocalInterface only finds an object registered under the
         * same descriptor, so any other binder is wrapped in a new proxy.
         */
        public static ValbeRenService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("ashy.earl.valberen.IValbeRenService");
            if (iin != null && iin instanceof ValbeRenService) {
                return (ValbeRenService) iin;
            }
            return new Proxy2(obj);
        }
        
        /**
         * Fallback the proxy uses when transact returns false; it is null unless
         * Proxy2.sDefaultImpl has been assigned.
         */
        public static ValbeRenService getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }
        
        private static class Proxy2 implements ValbeRenService {
            
            public static ValbeRenService sDefaultImpl;
            
            private IBinder mRemote;
            
            Proxy2(IBinder remote) {
                mRemote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return mRemote;
            }
            
            @Override
            public int getVersion() {
                // getVersion() declares no RemoteException, so it is rethrown unchecked
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    int _result;
                    try {
                        _data.writeInterfaceToken("ashy.earl.valberen.IValbeRenService");
                        // Flags 0 make this a blocking call that waits for the reply.
                        boolean _status = mRemote.transact(1, _data, _reply, 0);
                        if (!_status && getDefaultImpl() != null) {
                            return getDefaultImpl().getVersion();
                        }
                        // readException rethrows any exception the remote side wrote ahead of the
                        // result, so the int is read only on success. The finally block recycles
                        // both parcels on every path.
                        _reply.readException();
                        _result = _reply.readInt();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }
            
            @Override
            public IBinder getService(String module) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken("ashy.earl.valberen.IValbeRenService");
                    _data.writeString(module);
                    boolean _status = mRemote.transact(2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getService(module);
                    }
                    _reply.readException();
                    // The reply carries a binder reference, which may be null.
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
