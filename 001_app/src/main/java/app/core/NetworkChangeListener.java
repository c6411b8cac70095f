package app.core;

import app.pkg2.Broadcaster;
import app.pkg2.ConnectivityListener;

/**
 * Snapshots the network type and connected flag once, at construction. They are never updated
 * afterwards.
 */
public final class NetworkChangeListener implements ConnectivityListener {
    public final EthEnabler handler;
    public final String networkType;
    public final boolean connected;

    public NetworkChangeListener(Broadcaster broadcaster, EthEnabler handler) {
        this.handler = handler;
        this.networkType = broadcaster.getNetworkType();
        this.connected = broadcaster.isConnected();
    }

    @Override
    public void onConnectivityChanged(String networkType, boolean connected) {
        // A recheck is scheduled only on a disconnect, and only if the snapshot was connected.
        // Example message: "network-change:A -> B".
        if (!connected) {
            boolean was = this.connected;
            if (was) {
                StringBuilder sb = new StringBuilder();
                sb.append("network-change:");
                sb.append(this.networkType);
                sb.append(" -> ");
                sb.append(networkType);
                String msg = sb.toString();
                this.handler.scheduleRecheck(msg);
            }
        }
    }
}
