package com.dorsazo.libx264;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

/** What initEncoder answers: its result code (see X264Params.errorToString) and the stream headers (SPS/PPS). */
@Keep
public class X264InitResult {
    public int err;
    public ByteBuffer headers;
}
