/*
 * Marker binder type with no methods, sent by PackageManagerModule.registerCallback.
 */
package ipc.aidl;

import android.os.Binder;
import android.os.IInterface;

public interface ResultCallback extends IInterface {

	abstract class Stub extends Binder implements ResultCallback {
	}
}
