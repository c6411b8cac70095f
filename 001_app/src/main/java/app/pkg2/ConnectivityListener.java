package app.pkg2;

/** Told of each network change by Broadcaster: the network type name and whether connected. */
public interface ConnectivityListener {
    void onConnectivityChanged(String networkType, boolean connected);
}
