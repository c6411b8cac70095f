/*
 * Loads the native trace library on class load and exposes one static native call returning a
 * String.
 */
package com.dorsazo.debug;

import androidx.annotation.Keep;

@Keep
public class ArtDump {
    private ArtDump() {
    }

    static {
        System.loadLibrary("trace");
    }

    @Keep
    public native static String nativeDumpForSigQuit();
}
