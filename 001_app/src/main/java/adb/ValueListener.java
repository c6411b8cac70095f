package adb;

/**
 * Result of a wifi action the shell service runs (IActionListener): onReady on success,
 * onValueChanged with the failure reason otherwise.
 */
public interface ValueListener {
    void onReady();

    void onValueChanged(int value);
}
