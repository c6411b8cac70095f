package app.observer;

import android.database.DataSetObserver;

import app.util4.PackageDeleteCallback;
import app.util4.ScreenShotCleaner;

/**
 * {@link DataSetObserver} shared by two owners, selected by {@link #mode}:
 * with mode 0 it marks a {@link PackageDeleteCallback}'s data valid or
 * invalid and notifies it; otherwise it re-shows a
 * {@link ScreenShotCleaner}'s popup on {@link #onChanged} while it is
 * showing, and dismisses it on {@link #onInvalidated}.
 */
public final class AdapterDataObserver extends DataSetObserver {
    public final int mode;
    public final Object target;

    /**
     * Mode 0 expects a PackageDeleteCallback owner, and any other mode expects a
     * ScreenShotCleaner; otherwise the casts in the callbacks throw.
     */
    public AdapterDataObserver(int mode, Object owner) {
        super();
        this.mode = mode;
        this.target = owner;
    }

    @Override
    public final void onChanged() {
        switch (mode) {
            case 0: {
                // Mark data valid and refresh the adapter view.
                PackageDeleteCallback callback = (PackageDeleteCallback) target;
                callback.dataValid = true;
                callback.notifyDataSetChanged();
                return;
            }
            default: {
                ScreenShotCleaner sc = (ScreenShotCleaner) target;
                // Re-showing only while the popup is visible keeps a data change from reopening a
                // dismissed popup.
                if (sc.popup.isShowing()) {
                    sc.show();
                }
            }
        }
    }

    @Override
    public final void onInvalidated() {
        switch (mode) {
            case 0: {
                // Mark data invalid and refresh.
                PackageDeleteCallback callback = (PackageDeleteCallback) target;
                callback.dataValid = false;
                callback.notifyDataSetInvalidated();
                return;
            }
            default: {
                ((ScreenShotCleaner) target).dismiss();
                return;
            }
        }
    }
}
