/*
 * Receives cross-process callbacks about package deletion. Stub registers under DESCRIPTOR, and
 * onTransact sends code 1 to onPackageRemoved with an optional Intent and code 2 to
 * onDeleteFinished with a name, a return code and a message. Other codes fall through to Binder's
 * default handling.
 */
package ipc.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PackageDeleteObserver extends IInterface {

	abstract class Stub extends Binder implements PackageDeleteObserver {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.IPackageDeleteObserver";
		private static final int TRANSACTION_onPackageRemoved = 1;
		private static final int TRANSACTION_onDeleteFinished = 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only call codes from 1 to 0xffffff must start with the interface token.
			// INTERFACE_TRANSACTION lies above that range, so it is answered with the descriptor
			// without the check.
			if (code >= 1 && code <= 0xffffff) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_onPackageRemoved: {
					// The Intent is preceded by an int flag, and a flag of 0 yields null without
					// reading further.
					Intent _arg0 = ParcelHelper.readParcelable(data, Intent.CREATOR);
					onPackageRemoved(_arg0);
					return true;
				}

				case TRANSACTION_onDeleteFinished: {
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					String _arg2 = data.readString();
					onDeleteFinished(_arg0, _arg1, _arg2);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	void onPackageRemoved(Intent data);

	void onDeleteFinished(String packageName, int returnCode, String msg);

	abstract class ParcelHelper {
		private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
			return 0 != in.readInt() ? creator.createFromParcel(in) : null;
		}
	}
}
