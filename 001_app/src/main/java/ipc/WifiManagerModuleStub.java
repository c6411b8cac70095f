/*
 * Abstract Binder base for the Wi-Fi interface. Its static CreatorLookup fields point at the
 * CREATOR members of WifiConfiguration and WifiInfo, which the proxy reads.
 */
package ipc;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Binder;

import util.CreatorLookup;

public abstract class WifiManagerModuleStub extends Binder implements IWifiManagerModule {
    public static final CreatorLookup configurationCreator = new CreatorLookup(WifiConfiguration.class, "CREATOR");
    public static final CreatorLookup wifiInfoCreator = new CreatorLookup(WifiInfo.class, "CREATOR");
}
