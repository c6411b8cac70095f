/*
 * Receives a cross-process callback reporting the result of clearing a package's data. Stub binds
 * itself to DESCRIPTOR, and onTransact checks the interface token, unpacks a package name and a
 * success flag, and passes them to onPackageDataCleared for a subclass to handle.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PackageDataObserver extends IInterface {

	abstract class Stub extends Binder implements PackageDataObserver {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.IPackageDataObserver";
		private static final int TRANSACTION_onPackageDataCleared = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code >= 1 && code <= 0xffffff) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_onPackageDataCleared: {
					String _arg0 = data.readString();
					// Booleans travel as ints, so any nonzero value means true.
					boolean _arg1 = (0 != data.readInt());
					onPackageDataCleared(_arg0, _arg1);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	void onPackageDataCleared(String packageName, boolean succeeded);
}
