/*
 * Receives cross-process callbacks about package installation. Stub registers under DESCRIPTOR,
 * and onTransact sends code 1 to onPackageInstalled with an optional Intent. Code 2 goes to
 * onInstallFinished with a name, a return code, a message and an optional Bundle, read in exactly
 * the order the sender wrote them.
 */
package ipc.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PackageInstallObserver extends IInterface {

	abstract class Stub extends Binder implements PackageInstallObserver {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.IPackageInstallObserver";
		private static final int TRANSACTION_onPackageInstalled = 1;
		private static final int TRANSACTION_onInstallFinished = 2;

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

				case TRANSACTION_onPackageInstalled: {
					Intent _arg0 = ParcelHelper.readParcelable(data, Intent.CREATOR);
					onPackageInstalled(_arg0);
					return true;
				}

				case TRANSACTION_onInstallFinished: {
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					String _arg2 = data.readString();
					// The Bundle is read last, so a sender must write it after the message, either
					// behind a nonzero flag int or as a single 0 for null.
					Bundle _arg3 = ParcelHelper.readParcelable(data, Bundle.CREATOR);
					onInstallFinished(_arg0, _arg1, _arg2, _arg3);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	void onPackageInstalled(Intent data);

	void onInstallFinished(String packageName, int returnCode, String msg, Bundle extras);

	abstract class ParcelHelper {
		/**
		 * Reads the presence flag first. A flag of 0 returns null, and any other value builds the
		 * object from the following bytes with the given creator.
		 */
		private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
			return 0 != in.readInt() ? creator.createFromParcel(in) : null;
		}
	}
}
