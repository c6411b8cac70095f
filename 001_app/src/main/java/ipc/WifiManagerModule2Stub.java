/*
 * Abstract Binder base for IWifiManagerModule2 that holds only a version constant of zero.
 */
package ipc;

import android.os.Binder;

public abstract class WifiManagerModule2Stub extends Binder implements IWifiManagerModule2 {
    public static final int version = 0;
}
