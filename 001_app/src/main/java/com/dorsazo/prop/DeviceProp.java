/*
 * Holds one device's properties, read by position from a loose argument array, and turns its two
 * max-size strings into MaxSize values on first request. Each constructor slot is filled by a
 * typed reader that falls back to a default when the array is too short or the element has another
 * type. The two max-size getters parse lazily and keep the result per instance, while the prop
 * version is a single static value shared by all instances.
 */
package com.dorsazo.prop;

import media.MaxSize;

import androidx.annotation.Keep;

@Keep
public class DeviceProp {
    /**
     * Static, so every DeviceProp sees the same value, and it is changed only through
     * setPropVersion.
     */
    private static int sPropVersion = 0;

    public final String manufacturer;
    public final String brand;
    public final String device;
    public final String name;
    public final String model;
    public final String version;
    public final boolean propSupportRotate;
    public final int propMediaPlayerVideoCount;
    public final int propMediaCodecVideoCount;
    public final boolean propMediaPlayerSupportFit;
    public final boolean propMediaCodecSupportFit;
    public final String propUsbRoots;
    public final String propExtraSdcardRoots;
    public final boolean propUseTextureForVideo;
    public final String propMediaPlayerMaxSize;
    public final String propMediaCodecMaxSize;

    /**
     * Null means not parsed yet; MaxSize.UNSET means parsed and failed.
     */
    private MaxSize mMediaCodecMaxSizeCache;
    private MaxSize mMediaPlayerMaxSizeCache;

    /**
     * Slots are fixed by position, so callers must keep this order. For example, eight arguments
     * with Integer 3 at index 7 give propMediaPlayerVideoCount 3 and propMediaCodecVideoCount 1,
     * because index 8 is absent. The string "3" at index 7 would also give 1, through the caught
     * ClassCastException.
     */
    public DeviceProp(Object... args) {
        manufacturer = ofString(args, 0, null);
        brand = ofString(args, 1, null);
        device = ofString(args, 2, null);
        name = ofString(args, 3, null);
        model = ofString(args, 4, null);
        version = ofString(args, 5, null);
        propSupportRotate = ofBoolean(args, 6, false);
        propMediaPlayerVideoCount = ofInt(args, 7, 1);
        propMediaCodecVideoCount = ofInt(args, 8, 1);
        propMediaPlayerSupportFit = ofBoolean(args, 9, false);
        propMediaCodecSupportFit = ofBoolean(args, 10, false);
        propUsbRoots = ofString(args, 11, null);
        propExtraSdcardRoots = ofString(args, 12, null);
        propUseTextureForVideo = ofBoolean(args, 13, false);
        propMediaPlayerMaxSize = ofString(args, 14, null);
        propMediaCodecMaxSize = ofString(args, 15, null);
    }

    /**
     * Returns noneValue when idx is past the end or the element is not a String. A null element
     * casts without error and comes back as null.
     */
    private static String ofString(Object[] args, int idx, String noneValue) {
        if (idx >= args.length) {
            return noneValue;
        }
        try {
            return (String)args[idx];
        } catch (ClassCastException e) {
            return noneValue;
        }
    }

    /**
     * Returns noneValue when idx is past the end or the element is not an Integer.
     */
    private static int ofInt(Object[] args, int idx, int noneValue) {
        if (idx >= args.length) {
            return noneValue;
        }
        try {
            return (Integer)args[idx];
        } catch (ClassCastException e) {
            return noneValue;
        }
    }

    /**
     * Returns noneValue when idx is past the end or the element is not a Boolean.
     */
    private static boolean ofBoolean(Object[] args, int idx, boolean noneValue) {
        if (idx >= args.length) {
            return noneValue;
        }
        try {
            return (Boolean)args[idx];
        } catch (ClassCastException e) {
            return noneValue;
        }
    }

    public static int getPropVersion() {
        return sPropVersion;
    }

    public static void setPropVersion(int ver) {
        sPropVersion = ver;
    }

    /**
     * Synchronized, so concurrent callers parse at most once per instance. Returns null both for a
     * failed parse and for the cached failure.
     */
    public synchronized MaxSize getMediaCodecMaxSize() {
        if (mMediaCodecMaxSizeCache == null) {
            mMediaCodecMaxSizeCache = MaxSize.parse(propMediaCodecMaxSize);
            // UNSET remembers a failed parse so it is not retried
            if (mMediaCodecMaxSizeCache == null) {
                mMediaCodecMaxSizeCache = MaxSize.UNSET;
            }
        }
        if (mMediaCodecMaxSizeCache == MaxSize.UNSET) {
            return null;
        }
        return mMediaCodecMaxSizeCache;
    }

    /**
     * Same lazy parse-once scheme as getMediaCodecMaxSize, applied to the media player string.
     */
    public synchronized MaxSize getMediaPlayerMaxSize() {
        if (mMediaPlayerMaxSizeCache == null) {
            mMediaPlayerMaxSizeCache = MaxSize.parse(propMediaPlayerMaxSize);
            if (mMediaPlayerMaxSizeCache == null) {
                mMediaPlayerMaxSizeCache = MaxSize.UNSET;
            }
        }
        if (mMediaPlayerMaxSizeCache == MaxSize.UNSET) {
            return null;
        }
        return mMediaPlayerMaxSizeCache;
    }
}
