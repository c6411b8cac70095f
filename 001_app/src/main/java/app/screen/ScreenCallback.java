/*
 * A binder interface for five notifications pushed to a registered client: screen info with a
 * string, a list of screens, fetch status, config, and a pair of strings. ScreenCallbackProxy
 * implements each one as a one-way transaction.
 */
package app.screen;

import android.os.IInterface;
import android.os.RemoteException;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;

import java.util.List;

import app.data.ScreenFetchState;

public interface ScreenCallback extends IInterface {
    void sendScreenInfo(ScreenInfo screenInfo, String str) throws RemoteException;

    void sendScreens(List list) throws RemoteException;

    void sendStatus(ScreenFetchState screenFetchState) throws RemoteException;

    void sendConfig(ConfigInfo configInfo) throws RemoteException;

    void sendPair(String str, String str2) throws RemoteException;
}
