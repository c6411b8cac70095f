/*
 * Describes a transition as a type code and a duration, parcelled under field ids 1 and 2.
 * typeToString turns the code into the label that toString prints, and any code outside the five
 * constants still prints. The Parcel constructor reads tagged fields until the header's end
 * position and falls back to alpha with duration 0 for missing fields. writeToParcel emits both
 * fields under the same ids.
 */
package com.dorsazo.player.client.data;

import app.util.StringFormat;

import app.parcel.ParcelCreators;

import app.errors.OverreadException;

import app.binding.ParcelDecoder;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class AnimationInfo implements Parcelable {

    /**
     * The type codes run from 1 through 5, and typeToString has a label for each one.
     */
    public final static int TYPE_ALPHA = 1;
    public final static int TYPE_SLIDE_CENTER_TO_RIGHT = 2;
    public final static int TYPE_SLIDE_CENTER_TO_LEFT = 3;
    public final static int TYPE_PUSH_BOTTOM_TO_TOP = 4;
    public final static int TYPE_PUSH_TOP_TO_BOTTOM = 5;

    public final int type;
    public final long duration;

    public AnimationInfo(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    public static String typeToString(int type) {
        switch (type) {
            case TYPE_ALPHA:
                return "alpha";
            case TYPE_PUSH_BOTTOM_TO_TOP:
                return "push-bottom-to-top";
            case TYPE_PUSH_TOP_TO_BOTTOM:
                return "push-top-to-bottom";
            case TYPE_SLIDE_CENTER_TO_LEFT:
                return "slide-center-to-left";
            case TYPE_SLIDE_CENTER_TO_RIGHT:
                return "slide-center-to-right";
            default:
                // Unknown codes, such as 0 or 9, are combined with the text unknow- by
                // StringFormat.concat instead of failing.
                return StringFormat.concat(type, "unknow-");
        }
    }

    @Override
    public String toString() {
        return "AnimationInfo{" +
                "type=" + typeToString(type) +
                ", duration=" + duration +
                '}';
    }

    public AnimationInfo(Parcel in) {
        // A parcel without field 1 yields TYPE_ALPHA rather than 0, so a missing type still maps
        // to a known label.
        int _field_type = TYPE_ALPHA;
        long _field_duration = 0;
        final int _end_pos = ParcelDecoder.readObjectHeader(in);
        while (in.dataPosition() < _end_pos) {
            int header = in.readInt();
            // the low 16 bits of the header hold the field id
            switch (0xffff & header) {
                case 1: {
                    _field_type = ParcelDecoder.readIntField(in, header);
                } break;
                case 2: {
                    _field_duration = ParcelDecoder.readLongField(in, header);
                } break;
                default: {
                    // Ids other than 1 and 2 are passed to skipField, so extra fields do not stop
                    // decoding.
                    ParcelDecoder.skipField(in, header);
                } break;
            }
        }
        // The loop exits only at or past _end_pos, so any difference means a field overran the
        // object; for example, an end at 24 with position 28 throws.
        if (in.dataPosition() != _end_pos) {
            throw new OverreadException(_end_pos);
        }
        this.type = _field_type;
        this.duration = _field_duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The raw cast is what lets the ParcelCreators instance be assigned to the typed CREATOR
     * field.
     */
    public static final Parcelable.Creator<AnimationInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(5);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int _start_pos = ParcelDecoder.beginObjectHeader(dest, 20293);
        {
            int value = this.type;
            // The type and duration are written as a raw int and a raw long after the headers for
            // ids 1 and 2, which the reader matches with readIntField and readLongField.
            ParcelDecoder.writeCompactInt(dest, 1, 4);
            dest.writeInt(value);
        }
        {
            long value = this.duration;
            ParcelDecoder.writeCompactInt(dest, 2, 8);
            dest.writeLong(value);
        }
        ParcelDecoder.endObjectHeader(dest, _start_pos);
    }

}
