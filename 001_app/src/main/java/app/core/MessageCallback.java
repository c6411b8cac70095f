package app.core;

/**
 * Receives one string value per message.
 */
public interface MessageCallback {
    void onMessage(String value);
}
