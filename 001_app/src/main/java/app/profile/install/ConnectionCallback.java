package app.profile.install;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Smack's ConnectionListener for listeners that only care about the connection closing: the
 * reconnection events, which never happen with reconnection turned off, do nothing here.
 */
public interface ConnectionCallback extends ConnectionListener {
    @Override
    default void reconnectingIn(int seconds) {
    }

    @Override
    default void reconnectionFailed(Exception e) {
    }
}
