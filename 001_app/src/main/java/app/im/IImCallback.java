package app.im;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * AIDL "com.dorsazo.module.im.IImCallback": code 1 onStateChanged, code 2 onNewMsg, both oneway.
 */
public interface IImCallback extends IInterface {
    String DESCRIPTOR = "com.dorsazo.module.im.IImCallback";

    void onStateChanged(int state) throws RemoteException;

    void onNewMsg(String from, String msg) throws RemoteException;
}
