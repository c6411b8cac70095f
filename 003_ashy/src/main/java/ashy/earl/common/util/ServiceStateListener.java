package ashy.earl.common.util;

/**
 * Told each state the broker changes to, on the main thread.
 */
public interface ServiceStateListener {
    void onStateChanged(int state);
}
