/*
 * The creator behind PlayInfo.PlayControl.CREATOR: it builds controls through PlayControl(Parcel)
 * and allocates typed PlayControl arrays of the requested size.
 */
package com.dorsazo.player.client.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlayControlCreator implements Parcelable.Creator {
    @Override public final Object createFromParcel(Parcel in) {
        return new PlayInfo.PlayControl(in);
    }

    @Override public final Object[] newArray(int size) {
        return new PlayInfo.PlayControl[size];
    }
}
