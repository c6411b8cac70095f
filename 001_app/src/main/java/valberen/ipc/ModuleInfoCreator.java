/*
 * Parcelable creator that rebuilds ModuleInfo objects from a Parcel and allocates typed ModuleInfo
 * arrays for Android's parceling framework.
 */
package valberen.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.valberen.ModuleInfo;

public final class ModuleInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new ModuleInfo(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInfo[size];
    }
}
