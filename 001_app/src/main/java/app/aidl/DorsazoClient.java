/*
 * Callback contract for a client; DorsazoClientProxy delivers each call as a one-way binder
 * transaction.
 */
package app.aidl;

import android.os.Bundle;
import android.os.IInterface;

public interface DorsazoClient extends IInterface {
    void onEvent(String type, String event);
    void onConfigChanged(Bundle field0);
    void onNotify(String type, String source, String message);
}
