package app.bridge;

public interface MessageListener {
    /**
     * Called when the connection state changes.
     */
    void onStateChanged(int state);

    /**
     * Called with a new message's sender id and content.
     */
    void onNewMsg(String userId, String content);
}
