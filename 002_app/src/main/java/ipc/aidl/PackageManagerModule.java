/*
 * Client side of a remote package-management service. asInterface turns an IBinder into a
 * PackageManagerModule: it returns the local object when the service lives in this process and
 * otherwise wraps the binder in Proxy2. Each Proxy2 method writes the interface token and its
 * arguments in a fixed order, makes a blocking transact, rethrows any exception sent back, and
 * reads an int reply as a boolean. Observers are sent as binders, so the service can later call
 * back into the PackageDataObserver, PackageDeleteObserver or PackageInstallObserver stubs.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface PackageManagerModule extends IInterface {

	abstract class Stub extends Binder implements PackageManagerModule {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.IPackageManagerModule";
		/**
		 * Transaction codes are not contiguous. Each must equal the code the remote side
		 * dispatches on, or calls reach the wrong method or fail.
		 */
		private static final int TRANSACTION_clearPackageData = 5;
		private static final int TRANSACTION_setPackageEnabled = 8;
		private static final int TRANSACTION_installPackage = 3;
		private static final int TRANSACTION_deletePackage = 4;
		private static final int TRANSACTION_registerCallback = 18;
		private static final int TRANSACTION_setPackageSuspended = 16;
		private static final int TRANSACTION_installPackageFromFd = 14;
		private static final int TRANSACTION_killPackage = 15;

		public static PackageManagerModule asInterface(IBinder obj) {
			// A null binder yields null rather than a proxy.
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns the object itself only when the binder was created in
			// this process with this descriptor, which lets calls skip parceling.
			IInterface in = obj.queryLocalInterface(DESCRIPTOR);
			if (in != null && in instanceof PackageManagerModule) {
				return (PackageManagerModule) in;
			}
			return new Proxy2(obj);
		}

		private static class Proxy2 implements PackageManagerModule {
			/**
			 * The binder every call is sent over. asBinder hands it back so the proxy can be
			 * passed on or compared.
			 */
			private IBinder remote;

			Proxy2(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public boolean clearPackageData(String packageName, PackageDataObserver observer, int userId) throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, even when transact
				// or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must come first, because the remote side checks it before reading
					// any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeStrongInterface(observer);
					_data.writeInt(userId);
					// Flag 0 makes this a two-way call that blocks until the service replies.
					this.remote.transact(TRANSACTION_clearPackageData, _data, _reply, 0);
					// Rethrows an exception recorded in the reply before the result is read, so a
					// remote failure never turns into a false return.
					_reply.readException();
					// The service answers with an int, and any nonzero value means success: 1
					// gives true and 0 gives false.
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean setPackageEnabled(String packageName, boolean enabled, int userId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					// A boolean argument is sent as 1 or 0.
					_data.writeInt((enabled) ? 1 : 0);
					_data.writeInt(userId);
					this.remote.transact(TRANSACTION_setPackageEnabled, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean installPackage(String filePath, PackageInstallObserver observer, int flag, String callingPkg, String packageName, int userId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The argument order (path, observer, flag, caller, package name, user) must
					// match the order in which the service reads them.
					_data.writeString(filePath);
					_data.writeStrongInterface(observer);
					_data.writeInt(flag);
					_data.writeString(callingPkg);
					_data.writeString(packageName);
					_data.writeInt(userId);
					this.remote.transact(TRANSACTION_installPackage, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean deletePackage(String packageName, PackageDeleteObserver observer, int flag, int userId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeStrongInterface(observer);
					_data.writeInt(flag);
					_data.writeInt(userId);
					this.remote.transact(TRANSACTION_deletePackage, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean registerCallback(ResultCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the callback's binder is sent, and the ResultCallback type itself
					// declares no methods.
					_data.writeStrongInterface(callback);
					this.remote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean setPackageSuspended(String packageName, boolean suspended, int userId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt((suspended) ? 1 : 0);
					_data.writeInt(userId);
					this.remote.transact(TRANSACTION_setPackageSuspended, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean installPackageFromFd(ParcelFileDescriptor fd, PackageInstallObserver observer, int flag, String callingPkg, String packageName, int userId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The descriptor goes out behind a presence int: 1 followed by its contents,
					// or 0 alone when fd is null.
					ParcelWriter.writeParcelable(_data, fd, 0);
					_data.writeStrongInterface(observer);
					_data.writeInt(flag);
					_data.writeString(callingPkg);
					_data.writeString(packageName);
					_data.writeInt(userId);
					this.remote.transact(TRANSACTION_installPackageFromFd, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean killPackage(String packageName, int userId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(userId);
					this.remote.transact(TRANSACTION_killPackage, _data, _reply, 0);
					_reply.readException();
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	boolean clearPackageData(String pkgName, PackageDataObserver observer, int user) throws RemoteException;

	boolean setPackageEnabled(String pkgName, boolean enabled, int user) throws RemoteException;

	boolean installPackage(String filePath, PackageInstallObserver observer, int flags, String callingPkg, String packageName, int user) throws RemoteException;

	boolean deletePackage(String pkgName, PackageDeleteObserver observer, int flags, int user) throws RemoteException;

	boolean registerCallback(ResultCallback callback) throws RemoteException;

	boolean setPackageSuspended(String pkgName, boolean suspend, int user) throws RemoteException;

	boolean installPackageFromFd(ParcelFileDescriptor fd, PackageInstallObserver observer, int flags, String callingPkg, String packageName, int user) throws RemoteException;

	boolean killPackage(String pkgName, int user) throws RemoteException;

	abstract class ParcelWriter {
		/**
		 * Writes 1 followed by the item for a non-null value, and a single 0 for null. This is the
		 * layout that ParcelHelper.readParcelable in the other interfaces expects.
		 */
		private static <T extends Parcelable> void writeParcelable(Parcel to, T item, int flags) {
			if (null != item) {
				to.writeInt(1);
				item.writeToParcel(to, flags);
			} else {
				to.writeInt(0);
			}
		}
	}
}
