/*
 * Client proxy for a remote settings lookup. asInterface gives the local object or a Proxy2 over
 * the binder. getSetting sends a type, a user id and a key under transaction code 2, then returns
 * the string in the reply.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SettingsModule extends IInterface {

	abstract class Stub extends Binder implements SettingsModule {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.ISettingsModule";
		/**
		 * This must match the service's numbering, which is 2 here, not 1.
		 */
		private static final int TRANSACTION_getSetting = 2;

		public static SettingsModule asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface in = obj.queryLocalInterface(DESCRIPTOR);
			if (in != null && in instanceof SettingsModule) {
				return (SettingsModule) in;
			}
			return new Proxy2(obj);
		}

		private static class Proxy2 implements SettingsModule {
			private IBinder remote;

			Proxy2(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public String getSetting(int type, int userId, String key) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(type);
					_data.writeInt(userId);
					_data.writeString(key);
					this.remote.transact(TRANSACTION_getSetting, _data, _reply, 0);
					_reply.readException();
					// readString returns null when the service wrote a null string, so callers
					// must handle a missing value.
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	String getSetting(int type, int userId, String key) throws RemoteException;
}
