package app.core;

/**
 * Holds one fixed connection reference, set once at construction.
 */
public final class ConnectionHolder {
    public final EthEnabler connection;

    public ConnectionHolder(EthEnabler connection) {
        this.connection = connection;
    }
}
