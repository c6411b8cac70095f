package app.im;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * AIDL "com.dorsazo.module.im.IImModule": code 1 registerCallback, code 2 sendMessage (oneway),
 * code 3 currentState.
 */
public interface IImModule extends IInterface {
    String DESCRIPTOR = "com.dorsazo.module.im.IImModule";

    void registerCallback(IImCallback callback) throws RemoteException;

    void sendMessage(String to, String msg) throws RemoteException;

    int currentState() throws RemoteException;
}
