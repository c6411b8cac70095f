/*
 * Receives a cross-process notice carrying a process id. Stub registers under DESCRIPTOR, and
 * onTransact verifies the interface token for call codes, reads one int and passes it to
 * onProcessReady. It answers INTERFACE_TRANSACTION with the descriptor and leaves other codes to
 * Binder.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ProcessCallback extends IInterface {

	abstract class Stub extends Binder implements ProcessCallback {
		private static final String DESCRIPTOR = "ashy.earl.valberen.module.IProcessCallback";
		private static final int TRANSACTION_onProcessReady = 1;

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

				case TRANSACTION_onProcessReady: {
					int _arg0 = data.readInt();
					onProcessReady(_arg0);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	void onProcessReady(int pid);
}
