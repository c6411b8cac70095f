package app.bridge;

/**
 * An IM state listener that only cares about the state: each state change reaches
 * {@link #onEvent(int)} (5 online, 7 flick); messages are ignored. Add it with
 * ImManager.addStateListener.
 */
public abstract class BridgeListener implements MessageListener {
    public abstract void onEvent(int event);

    @Override
    public void onStateChanged(int state) {
        onEvent(state);
    }

    @Override
    public void onNewMsg(String userId, String content) {
    }
}
