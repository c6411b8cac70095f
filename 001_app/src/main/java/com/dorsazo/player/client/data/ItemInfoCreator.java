/*
 * The creator behind PlayInfo.ItemInfo.CREATOR: it builds items through ItemInfo(Parcel) and
 * allocates typed ItemInfo arrays.
 */
package com.dorsazo.player.client.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ItemInfoCreator implements Parcelable.Creator {
    @Override public final Object createFromParcel(Parcel in) {
        return new PlayInfo.ItemInfo(in);
    }

    @Override public final Object[] newArray(int size) {
        return new PlayInfo.ItemInfo[size];
    }
}
