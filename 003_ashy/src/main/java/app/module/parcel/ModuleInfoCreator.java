/*
 * Parcelable creator that rebuilds ModuleInfo objects through ModuleInfo's Parcel constructor and
 * allocates ModuleInfo arrays.
 */
package app.module.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.valberen.ModuleInfo;

public final class ModuleInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ModuleInfo(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModuleInfo[size];
    }
}
