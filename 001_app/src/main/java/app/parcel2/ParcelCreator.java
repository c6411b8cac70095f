/*
 * A Parcelable creator shared by three types, where kind selects the type it rebuilds: 0 yields
 * the EmptyState.EMPTY singleton, 1 a SavedState, and any other value a ParcelHolder. The
 * two-argument createFromParcel passes the caller's class loader on, and the one-argument form
 * passes null. newArray follows the same mapping so typed arrays match.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import app.util4.ParcelHolder;
import app.util4.SavedState;

public final class ParcelCreator implements Parcelable.ClassLoaderCreator {

    // Selects which type this creator builds.
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel source, ClassLoader loader) {
        switch (kind) {
            case 0:
                // Kind 0 expects a null parcelable as the first entry. A non-null value throws
                // instead of being discarded behind the shared EMPTY instance.
                if (source.readParcelable(loader) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return EmptyState.EMPTY;
            case 1:
                return new SavedState(source, loader);
            default:
                return new ParcelHolder(source, loader);
        }
    }

    /**
     * The element type must match the kind so that arrays read back from a parcel have the right
     * runtime type.
     */
    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new EmptyState[size];
            case 1:
                return new SavedState[size];
            default:
                return new ParcelHolder[size];
        }
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (kind) {
            case 0:
                if (source.readParcelable(null) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return EmptyState.EMPTY;
            case 1:
                return new SavedState(source, null);
            default:
                return new ParcelHolder(source, null);
        }
    }
}
