package app.core;

import android.net.ConnectivityManager;

/**
 * Overrides nothing, so every NetworkCallback method keeps its default behaviour.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {}
