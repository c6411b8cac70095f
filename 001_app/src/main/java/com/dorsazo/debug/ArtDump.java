package com.dorsazo.debug;

import app.base.SerializableMarker;

@SerializableMarker
public class ArtDump {
    private ArtDump() {
    }

    static {
        // Runs when the class is first used, so the "trace" library is loaded before
        // nativeDumpForSigQuit can be called.
        System.loadLibrary("trace");
    }

    @SerializableMarker
    public native static String nativeDumpForSigQuit();
}
