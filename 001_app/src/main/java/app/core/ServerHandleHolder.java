package app.core;

/**
 * Holds one fixed server reference, set once at construction.
 */
public final class ServerHandleHolder {
    public final PkgVerifier server;

    public ServerHandleHolder(PkgVerifier server) {
        this.server = server;
    }
}
