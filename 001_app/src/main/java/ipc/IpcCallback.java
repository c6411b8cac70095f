package ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Result callback of an install started for a remote app: a null bundle means success, otherwise it
 * carries "code" and msg says what failed.
 */
public interface IpcCallback extends IInterface {
    void onResult(Bundle result, String msg) throws RemoteException;
}
