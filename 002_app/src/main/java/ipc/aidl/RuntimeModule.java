/*
 * Client proxy for a remote service that starts and releases processes. asInterface returns the
 * local object in this process or wraps the binder in Proxy2. startProcess sends a
 * ProcessCallback, command and environment arrays, a working directory and a session flag, and
 * gets back a ProcessInfo or null. releaseProcess sends one int token.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface RuntimeModule extends IInterface {

	abstract class Stub extends Binder implements RuntimeModule {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.IRuntimeModule";
		private static final int TRANSACTION_startProcess = 1;
		private static final int TRANSACTION_releaseProcess = 2;

		public static RuntimeModule asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface in = obj.queryLocalInterface(DESCRIPTOR);
			if (in != null && in instanceof RuntimeModule) {
				return (RuntimeModule) in;
			}
			return new Proxy2(obj);
		}

		private static class Proxy2 implements RuntimeModule {
			private IBinder remote;

			Proxy2(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public ProcessInfo startProcess(ProcessCallback callback, String[] cmd, String[] envs, String workingDir, boolean newSession) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(callback);
					// String arrays keep their length and order, and a null array is written as
					// such, distinct from an empty one.
					_data.writeStringArray(cmd);
					_data.writeStringArray(envs);
					_data.writeString(workingDir);
					_data.writeInt((newSession) ? 1 : 0);
					this.remote.transact(TRANSACTION_startProcess, _data, _reply, 0);
					_reply.readException();
					// The reply holds a presence int before the ProcessInfo, and 0 means the
					// service returned no process, giving null.
					return ParcelHelper.readParcelable(_reply, ProcessInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void releaseProcess(int token) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(token);
					this.remote.transact(TRANSACTION_releaseProcess, _data, _reply, 0);
					// Nothing is read after the exception check, since the call returns void.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	ProcessInfo startProcess(ProcessCallback callback, String[] cmd, String[] envs, String workingDir, boolean newSession) throws RemoteException;

	void releaseProcess(int token) throws RemoteException;

	abstract class ParcelHelper {
		private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
			// A flag of 0 yields null, and any other value hands the rest of the parcel to the
			// creator, here ProcessInfo's constructor.
			return 0 != in.readInt() ? creator.createFromParcel(in) : null;
		}
	}
}
