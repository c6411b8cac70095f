package com.dorsazo.debug;

/**
 * Loaded in the static initializer so the native method is bound before first use.
 */
public class ArtDump {
    private ArtDump() {}

    /**
     * Returns a dump of the runtime state, as produced on SIGQUIT.
     */
    public static native String nativeDumpForSigQuit();
    
    static {
        System.loadLibrary("trace");
    }
}
