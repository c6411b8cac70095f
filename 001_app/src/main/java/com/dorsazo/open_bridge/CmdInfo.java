/*
 * Describes one command: a name, a description, help lines and whether it shows in help output.
 * Instances cross Parcel boundaries through writeToParcel and the Parcel constructor, which must
 * agree on field ids 1 to 4. The reader loops over tagged fields until the end position given by
 * the object header, and it accepts the fields in any order.
 */
package com.dorsazo.open_bridge;

import app.parcel.ParcelCreators;

import app.errors.OverreadException;

import app.binding.ParcelDecoder;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Arrays;

@Keep
public class CmdInfo implements Parcelable {
    public final String cmd;
    public final String desc;
    public final String[] helps;
    public final boolean showInHelp;

    /**
     * Shows in help and has no help lines.
     */
    public CmdInfo(String cmd, String desc) {
        this(cmd, desc, true, new String[]{});
    }

    public CmdInfo(String cmd, String desc, String... helps) {
        this(cmd, desc, true, helps);
    }

    /**
     * helps is stored as the array passed in, so a varargs call with no extra arguments gives an
     * empty array rather than null.
     */
    public CmdInfo(String cmd, String desc, boolean showInHelp,String... helps) {
        this.cmd = cmd;
        this.desc = desc;
        this.helps = helps;
        this.showInHelp=showInHelp;
    }

    @Override
    public String toString() {
        return "CmdInfo{" +
                "cmd='" + cmd + '\'' +
                ", desc='" + desc + '\'' +
                ", helps=" + Arrays.toString(helps) +
                ", showInHelp=" + showInHelp +
                '}';
    }

    public CmdInfo(Parcel in) {
        // These are the values used when a field id never appears in the parcel: empty strings, no
        // help lines, and shown in help.
        String[] _field_helps = new String[0];
        String _field_cmd = "";
        String _field_desc = "";
        boolean _field_showInHelp = true;
        final int _end_pos = ParcelDecoder.readObjectHeader(in);
        while (in.dataPosition() < _end_pos) {
            int header = in.readInt();
            // the low 16 bits of the header hold the field id
            switch (0xffff & header) {
                case 1: {
                    _field_cmd = ParcelDecoder.readStringField(in, header);
                } break;
                case 2: {
                    _field_desc = ParcelDecoder.readStringField(in, header);
                } break;
                case 3: {
                    _field_helps = ParcelDecoder.readStringArrayField(in, header);
                    // A null array read back becomes empty, so helps is never null after this
                    // constructor.
                    if ( _field_helps == null ) {
                        _field_helps = new String[0];
                    }
                } break;
                case 4: {
                    _field_showInHelp = ParcelDecoder.readBooleanField(in, header);
                } break;
                default: {
                    // Any other id goes to skipField instead of failing the read.
                    ParcelDecoder.skipField(in, header);
                } break;
            }
        }
        // The loop ends once the position reaches or passes _end_pos, so a mismatch here means the
        // last field read ran past the object's end; for example, an end at 40 and a field
        // finishing at 44 throws.
        if (in.dataPosition() != _end_pos) {
            throw new OverreadException(_end_pos);
        }
        this.helps = _field_helps;
        this.cmd = _field_cmd;
        this.desc = _field_desc;
        this.showInHelp = _field_showInHelp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CmdInfo> CREATOR = new ParcelCreators(3);
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The returned start position is handed to endObjectHeader after the last field, so every
        // field must be written between these two calls.
        final int _start_pos = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeStringField(dest, 1, this.cmd);
        ParcelDecoder.writeStringField(dest, 2, this.desc);
        ParcelDecoder.writeStringArrayField(dest, 3, this.helps);
        {
            // The boolean is written as a plain int, 1 or 0, after the header for field id 4,
            // which the reader decodes with readBooleanField.
            int value = this.showInHelp ? 1 : 0;
            ParcelDecoder.writeCompactInt(dest, 4, 4);
            dest.writeInt(value);
        }
        ParcelDecoder.endObjectHeader(dest, _start_pos);
    }

}
