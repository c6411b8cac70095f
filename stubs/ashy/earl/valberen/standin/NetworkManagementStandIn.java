package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the "network-management" module: 2 registerListener(observer, flags) keeps the
 * observer and answers true; linkStateChanged calls the kept observers as the module does when an
 * interface's link goes up or down (observer code 2: interface name, then 1/0).
 */
public final class NetworkManagementStandIn extends StandInModule {
    private static final String OBSERVER = ValbeRenStandInService.MODULE + "INetworkManagementEventObserver";
    private final ArrayList<IBinder> observers = new ArrayList<>();

    public NetworkManagementStandIn(Context context) {
        super(context, "network-management", ValbeRenStandInService.MODULE + "INetworkManagementModule");
    }

    @Override
    protected boolean call(String descriptor, int code, Parcel data, Parcel reply) {
        if (code != 2) {
            return false;
        }
        IBinder observer = data.readStrongBinder();
        synchronized (observers) {
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
        writeBoolean(reply, observer != null);
        return true;
    }

    public void linkStateChanged(String iface, boolean up) throws RemoteException {
        ArrayList<IBinder> list;
        synchronized (observers) {
            list = new ArrayList<>(observers);
        }
        for (IBinder observer : list) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(OBSERVER);
                data.writeString(iface);
                data.writeInt(up ? 1 : 0);
                observer.transact(2, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }
}
