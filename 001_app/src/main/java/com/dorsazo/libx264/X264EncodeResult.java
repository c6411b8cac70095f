/*
 * Holds one encode output: a direct ByteBuffer whose capacity is fixed at construction, plus
 * mutable isKey, pts and err fields.
 */
package com.dorsazo.libx264;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public class X264EncodeResult {
    public final ByteBuffer data;
    public boolean isKey;
    public long pts;
    public int err;

    public X264EncodeResult(int bufferSize) {
        this.data = ByteBuffer.allocateDirect(bufferSize);
    }
}
