/*
 * Reapplies the owning ScreenManager's rotation each time a display is added. Display changes and
 * display removals are ignored.
 */
package app.screen3;

import android.hardware.display.DisplayManager;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final ScreenManager owner;

    public DisplayChangeListener(ScreenManager screenManager) {
        this.owner = screenManager;
    }

    @Override
    public final void onDisplayAdded(int i) {
        this.owner.applyRotation();
    }

    /**
     * Left empty, so a display change, including one from a rotation just applied, does not call
     * applyRotation again.
     */
    @Override
    public final void onDisplayChanged(int i) {
    }

    @Override
    public final void onDisplayRemoved(int i) {
    }
}
