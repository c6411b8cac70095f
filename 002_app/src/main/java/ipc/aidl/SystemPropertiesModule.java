/*
 * Client proxy for setting a system property through a remote service. asInterface returns the
 * local implementation when one exists in this process and otherwise a Proxy2. Its
 * setSystemProperty sends key and value as strings under code 1 and reads back an int result.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemPropertiesModule extends IInterface {

	abstract class Stub extends Binder implements SystemPropertiesModule {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.ISystemPropertiesModule";
		private static final int TRANSACTION_setSystemProperty = 1;

		public static SystemPropertiesModule asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface in = obj.queryLocalInterface(DESCRIPTOR);
			if (in != null && in instanceof SystemPropertiesModule) {
				return (SystemPropertiesModule) in;
			}
			return new Proxy2(obj);
		}

		private static class Proxy2 implements SystemPropertiesModule {
			private IBinder remote;

			Proxy2(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public boolean setSystemProperty(String key, String value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeString(value);
					this.remote.transact(TRANSACTION_setSystemProperty, _data, _reply, 0);
					// Any exception the service reports is rethrown here before the result is
					// read.
					_reply.readException();
					// Nonzero means true, so a reply of 1 gives true and 0 gives false.
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	boolean setSystemProperty(String key, String value) throws RemoteException;
}
