/*
 * Declares a native encoder with three native methods: initEncoder, encodeFrame and
 * releaseEncoder. The static block looks up java.nio.Buffer and then loads the x264encoder
 * library. The ctx long is marked @Keep so its name survives shrinking.
 */
package com.dorsazo.libx264;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

public class X264Encoder {

    static {
        try {
            Class.forName("java.nio.Buffer");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        System.loadLibrary("x264encoder");
    }

    @Keep
    private long ctx;

    public native X264InitResult initEncoder(X264Params param);
    public native void releaseEncoder();

    public native void encodeFrame(ByteBuffer input, X264EncodeResult result, int forceKeyFrame, long pts);
}
