package ashy.earl.valberen.standin;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.BitSet;

import wifi.SavedWifiConfig;

/**
 * Stand-in for the ValbeRen app's "wifi" module ("ashy.earl.valberen.module.IWifiManagerModule2";
 * the old "IWifiManagerModule" gets the plain reply), used under Robolectric; it is not the real
 * service. The saved networks are those android.net.wifi.WifiManager keeps, with the test's own
 * rights. Code 13 getSavedNetworks: the configured networks (id, SSID, key, key management names,
 * hidden); 7 save(config, IActionListener) updates the saved network of the config's id or adds a
 * new one; 9 forget(networkId, IActionListener) removes it. Both tell the listener 1 onSuccess or 2
 * onFailure(0) and reply whether it was done. Other codes get the plain reply.
 */
public final class WifiStandIn extends StandInModule {
    private static final String LISTENER = ValbeRenStandInService.MODULE + "IActionListener";

    public WifiStandIn(Context context) {
        super(context, "wifi", ValbeRenStandInService.MODULE + "IWifiManagerModule2", ValbeRenStandInService.MODULE + "IWifiManagerModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) throws Exception {
        if (!descriptor.equals(descriptors[0])) {
            return false;
        }
        WifiManager wifi = context.getSystemService(WifiManager.class);
        switch (code) {
            case 13: {
                ArrayList<SavedWifiConfig> list = new ArrayList<>();
                for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                    SavedWifiConfig s = new SavedWifiConfig();
                    s.networkId = c.networkId;
                    s.ssid = c.SSID;
                    s.psk = c.preSharedKey;
                    s.hidden = c.hiddenSSID;
                    s.allowedKeyManagement = c.allowedKeyManagement;
                    list.add(s);
                }
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            }
            case 7: {
                SavedWifiConfig s = data.readInt() != 0 ? SavedWifiConfig.CREATOR.createFromParcel(data) : null;
                IBinder listener = data.readStrongBinder();
                int id = -1;
                if (s != null) {
                    WifiConfiguration c = new WifiConfiguration();
                    c.networkId = s.networkId;
                    c.SSID = s.ssid;
                    c.preSharedKey = s.psk;
                    c.hiddenSSID = s.hidden;
                    c.allowedKeyManagement = keyMgmtBits(s.keyMgmt);
                    id = s.networkId >= 0 ? wifi.updateNetwork(c) : wifi.addNetwork(c);
                }
                return done(listener, id != -1, reply);
            }
            case 9: {
                int id = data.readInt();
                return done(data.readStrongBinder(), wifi.removeNetwork(id), reply);
            }
            default:
                return false;
        }
    }

    /** The bits of the key management names, separated by spaces (WifiConfiguration.KeyMgmt). */
    private static BitSet keyMgmtBits(String names) {
        BitSet bits = new BitSet();
        for (String name : names == null ? new String[0] : names.split(" ")) {
            for (int i = 0; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
                if (WifiConfiguration.KeyMgmt.strings[i].equals(name)) {
                    bits.set(i);
                }
            }
        }
        return bits;
    }

    private static boolean done(IBinder listener, boolean ok, Parcel reply) throws Exception {
        if (listener != null) {
            Parcel data = Parcel.obtain();
            Parcel answer = Parcel.obtain();
            try {
                data.writeInterfaceToken(LISTENER);
                if (!ok) {
                    data.writeInt(0);
                }
                listener.transact(ok ? 1 : 2, data, answer, 0);
            } finally {
                answer.recycle();
                data.recycle();
            }
        }
        writeBoolean(reply, ok);
        return true;
    }
}
