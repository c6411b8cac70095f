/*
 * Declares a remote call that lists files collected for a package and class, plus the client-side
 * means to make it. asInterface returns an implementation in the same process when the binder
 * holds one under the interface token, and otherwise wraps the binder in a proxy that marshals
 * each call.
 */
package app.recovery2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface RecoveryCollectInterface extends android.os.IInterface {
    List listCollectFiles(String pkg, String cls) throws RemoteException;

    public static abstract class RecoveryCollectStub extends Binder implements RecoveryCollectInterface {
        public static RecoveryCollectInterface asInterface(IBinder binder) {
            // Null in gives null out; RecoveryCollectClient passes only non-null binders, and its
            // checkNotNull would throw otherwise.
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.dorsazo.recovery.IRecoveryCollect");
            if (iInterface != null && (iInterface instanceof RecoveryCollectInterface)) {
                return (RecoveryCollectInterface) iInterface;
            }
            return new RecoveryCollectProxy(binder);
        }

        private static class RecoveryCollectProxy implements RecoveryCollectInterface {
            private IBinder remote;

            RecoveryCollectProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List listCollectFiles(String pkg, String cls) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.recovery.IRecoveryCollect");
                    data.writeString(pkg);
                    data.writeString(cls);
                    // Synchronous transaction code 1; the server has to read the token and the two
                    // strings in this order.
                    remote.transact(1, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply before any result
                    // is read.
                    reply.readException();
                    // Reads a count, where -1 gives null, then for each item a presence marker
                    // followed by CollectFile's tagged fields; the returned files hold descriptors
                    // the caller must close.
                    return reply.createTypedArrayList(CollectFile.CREATOR);
                }
                finally {
                    // Both parcels are recycled even when transact or reading throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
