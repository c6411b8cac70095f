/*
 * Callbacks a screen service delivers to its client: a command string, an event string pair, and
 * six kinds of change reported as Bundles.
 */
package app.aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScreenClient extends IInterface {
    void onCommand(String field0) throws RemoteException;
    void onEvent(String field0, String field1);
    void onRotationChanged(Bundle field0);
    void onVisibilityChanged(Bundle field0);
    void onFrameUpdated(Bundle field0);
    void onPowerChanged(Bundle field0);
    void onLayoutChanged(Bundle field0);
    void onTouchEvent(Bundle field0);
}
