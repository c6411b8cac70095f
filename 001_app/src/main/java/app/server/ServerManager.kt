package app.server

/**
 * The screen module's name for the server client (registerModule/unregisterModule, serverVersion;
 * ServerManager.get() is DorsazoServerClient.get()).
 */
typealias ServerManager = dorsazo.client.DorsazoServerClient
