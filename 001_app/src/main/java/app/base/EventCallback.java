package app.base;

/** Told of each network change by Broadcaster: the active interface name and whether connected. */
public interface EventCallback {
    void onEvent(String ifaceName, boolean connected);
}
