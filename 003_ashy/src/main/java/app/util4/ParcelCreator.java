package app.util4;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorsazo.open_bridge.CmdInfo;
import com.dorsazo.open_bridge.ShellData;

/**
 * Parcelable.Creator of the open-bridge types, picked by kind: 0 CmdInfo, 1 ShellData.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        switch (kind) {
            case 0:
                return new CmdInfo(in);
            default:
                return new ShellData(in);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new CmdInfo[size];
            default:
                return new ShellData[size];
        }
    }
}
