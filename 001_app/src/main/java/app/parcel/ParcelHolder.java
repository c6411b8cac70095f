package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.binding.ParcelDecoder;
import app.errors.OverreadException;

/**
 * One partition's share of the player's cache, as the player reports it (getCacheUsage): scope
 * ("all" counts the whole cache), kind (0 internal flash, above 0 an sdcard), the bytes used and
 * the storage path. SafeParcel fields 1 scope, 2 kind, 3 usedBytes, 4 storagePath.
 */
public final class ParcelHolder implements Parcelable {
    public final String scope;
    public final int kind;
    public final long usedBytes;
    public final String storagePath;

    public ParcelHolder(String scope, int kind, long usedBytes, String storagePath) {
        this.scope = scope;
        this.kind = kind;
        this.usedBytes = usedBytes;
        this.storagePath = storagePath;
    }

    public ParcelHolder(Parcel in) {
        String scope = "";
        int kind = 0;
        long usedBytes = 0;
        String storagePath = "";
        final int end = ParcelDecoder.readObjectHeader(in);
        while (in.dataPosition() < end) {
            int header = in.readInt();
            switch (0xffff & header) {
                case 1:
                    scope = ParcelDecoder.readStringField(in, header);
                    break;
                case 2:
                    kind = ParcelDecoder.readIntField(in, header);
                    break;
                case 3:
                    usedBytes = ParcelDecoder.readLongField(in, header);
                    break;
                case 4:
                    storagePath = ParcelDecoder.readStringField(in, header);
                    break;
                default:
                    ParcelDecoder.skipField(in, header);
                    break;
            }
        }
        if (in.dataPosition() != end) {
            throw new OverreadException(end);
        }
        this.scope = scope;
        this.kind = kind;
        this.usedBytes = usedBytes;
        this.storagePath = storagePath;
    }

    public static final Parcelable.Creator<ParcelHolder> CREATOR = (Parcelable.Creator) new ParcelCreators(6);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int start = ParcelDecoder.beginObjectHeader(dest, 20293);
        ParcelDecoder.writeStringField(dest, 1, scope);
        ParcelDecoder.writeCompactInt(dest, 2, 4);
        dest.writeInt(kind);
        ParcelDecoder.writeCompactInt(dest, 3, 8);
        dest.writeLong(usedBytes);
        ParcelDecoder.writeStringField(dest, 4, storagePath);
        ParcelDecoder.endObjectHeader(dest, start);
    }
}
