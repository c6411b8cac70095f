/*
 * Holds a command name, short description, help lines and a help-panel flag, and moves them
 * between processes as a Parcelable. writeToParcel writes an outer header, then one tagged field
 * per non-null value, then the flag, and closes the outer header with finishHeader. The Parcel
 * constructor reads tagged fields until the recorded end, so field order does not matter and
 * unknown ids are skipped. Fields that are missing keep their defaults: empty strings, an empty
 * help array and showInHelp true.
 */
package com.dorsazo.open_bridge;

import android.os.Parcel;
import android.os.Parcelable;

import app.util4.ParcelCreator;
import app.util.parcel.ParcelUtils;
import app.looper.LoopRuntimeException;

import java.util.Arrays;

public class CmdInfo implements Parcelable {

    public final String cmd;    // 命令
    public final String desc;   // 简短描述
    public final String[] helps;// 详细描述
    public final boolean showInHelp;  // 是否显示到 help 帮助面板上

    public CmdInfo(String cmd, String desc) {
        // Passes an empty array rather than null, so field 3 is still written and read back as an
        // empty array.
        this(cmd, desc, true, new String[]{});
    }

    public CmdInfo(String cmd, String desc, String... helps) {
        this(cmd, desc, true, helps);
    }

    public CmdInfo(String cmd, String desc, boolean showInHelp, String... helps) {
        this.cmd = cmd;
        this.desc = desc;
        this.helps = helps;
        this.showInHelp = showInHelp;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The position returned here goes back to finishHeader at the very end to close the whole
        // object; each field repeats the same writeHeader/finishHeader pairing.
        int start = ParcelUtils.writeHeader(out, 20293);
        // A null cmd or desc is left out entirely, so the reader gives it the "" default, not
        // null.
        if (cmd != null) {
            int field = ParcelUtils.writeHeader(out, 1);
            out.writeString(cmd);
            ParcelUtils.finishHeader(out, field);
        }
        if (desc != null) {
            int field = ParcelUtils.writeHeader(out, 2);
            out.writeString(desc);
            ParcelUtils.finishHeader(out, field);
        }
        if (helps != null) {
            int field = ParcelUtils.writeHeader(out, 3);
            out.writeStringArray(helps);
            ParcelUtils.finishHeader(out, field);
        }
        // field 4 with an inline size of 4 bytes
        out.writeInt(262148);
        // The written header 262148 is 0x00040004: the high half carries size 4 and the low half
        // field id 4. The boolean goes out as int 1 or 0 to match the reader's != 0 test.
        out.writeInt(showInHelp ? 1 : 0);
        ParcelUtils.finishHeader(out, start);
    }

    public static final Creator<CmdInfo> CREATOR = new ParcelCreator(0);

    public CmdInfo(Parcel in) {
        String[] helps = new String[0];
        // readObjectEnd gives the absolute position where this object's data stops, and the loop
        // below must land exactly on it.
        int end = ParcelUtils.readObjectEnd(in);
        String cmd = "";
        String desc = "";
        boolean showInHelp = true;
        while (in.dataPosition() < end) {
            int header = in.readInt();
            // The low 16 bits of each header pick the field; for example, 262148 & 0xffff = 4
            // selects the boolean case.
            switch (header & 0xffff) {
                case 1:
                    cmd = ParcelUtils.readString(in, header);
                    break;
                case 2:
                    desc = ParcelUtils.readString(in, header);
                    break;
                case 3: {
                    int fieldLength = ParcelUtils.readSize(in, header);
                    int start = in.dataPosition();
                    String[] read;
                    // A zero-length field 3 reads as null and is turned into an empty array below,
                    // so helps is never null after unparcelling.
                    if (fieldLength == 0) {
                        read = null;
                    } else {
                        read = in.createStringArray();
                        // Moves to start + fieldLength so the cursor lands right after the
                        // declared field size, whatever createStringArray consumed.
                        in.setDataPosition(start + fieldLength);
                    }
                    helps = read == null ? new String[0] : read;
                    break;
                }
                case 4:
                    // checkSize is given the expected width 4 for the int read next.
                    ParcelUtils.checkSize(in, header, 4);
                    showInHelp = in.readInt() != 0;
                    break;
                default: {
                    // skip unknown fields
                    int fieldLength = ParcelUtils.readSize(in, header);
                    // Jumps over the declared size so that field ids this reader does not know are
                    // skipped.
                    in.setDataPosition(in.dataPosition() + fieldLength);
                    break;
                }
            }
        }
        // The cursor must end exactly at end; any overrun by the last field throws here.
        if (in.dataPosition() != end) {
            throw new LoopRuntimeException(end);
        }
        this.cmd = cmd;
        this.desc = desc;
        this.helps = helps;
        this.showInHelp = showInHelp;
    }
}
