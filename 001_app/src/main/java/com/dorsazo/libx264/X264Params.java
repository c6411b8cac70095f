package com.dorsazo.libx264;

import androidx.annotation.Keep;

/** The encoder settings handed to the native x264 encoder (initEncoder); read by the native side. */
@Keep
public class X264Params {
    public int width;
    public int height;
    public int fps;
    public int bitrate;
    /** Frames between key frames. */
    public int keyInterval;

    /** The text of an encode/init result code: 0 ok, -5 no frame out yet, -6 flushed (end of stream). */
    public static String errorToString(int err) {
        switch (err) {
            case 0:
                return "ok";
            case -5:
                return "no output (needs more input)";
            case -6:
                return "flushed (end of stream)";
            default:
                return "error " + err;
        }
    }
}
