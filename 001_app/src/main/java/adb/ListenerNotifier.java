package adb;

/**
 * Delivers an IActionListener failure reason to the ValueListener on the callback's handler.
 */
public final class ListenerNotifier implements Runnable {
    public final int reason;
    public final ActionCallback callback;

    public ListenerNotifier(int reason, ActionCallback callback) {
        this.reason = reason;
        this.callback = callback;
    }

    @Override
    public void run() {
        ((ValueListener) callback.listener).onValueChanged(reason);
    }
}
