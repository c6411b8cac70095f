package ipc;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import app.parcel.ParcelCreators;

/**
 * A screenshot taken by the shell service: the image descriptor, its size and the display rotation.
 */
public final class ScreenshotInfo implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<ScreenshotInfo> CREATOR = (Parcelable.Creator) new ParcelCreators(18);

    public ParcelFileDescriptor image;
    public int width;
    public int height;
    public int rotation;

    public ScreenshotInfo(Parcel in) {
        image = in.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(in) : null;
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
    }

    @Override
    public int describeContents() {
        return image == null ? 0 : CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (image != null) {
            dest.writeInt(1);
            image.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
    }
}
