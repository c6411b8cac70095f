package app.pkg3;

public interface ResultCallback {
    /**
     * Callback carrying two integer codes and a message string.
     */
    void onResult(int i, int i2, String str);
}
