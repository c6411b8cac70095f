package app.bridge;

/**
 * An IM state listener that only cares about the state: each state change reaches
 * {@link #onStatusCode(int)} (5 online); messages are ignored. Add it with
 * ImManager.addStateListener.
 */
public abstract class AuthInfo implements MessageListener {
    public abstract void onStatusCode(int status);

    @Override
    public void onStateChanged(int state) {
        onStatusCode(state);
    }

    @Override
    public void onNewMsg(String userId, String content) {
    }
}
