package app.util4;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup shown over an anchor view, re-shown when its adapter's data changes and dismissed when
 * the data is invalidated (see app.observer.AdapterDataObserver).
 */
public class ScreenShotCleaner {
    public final PopupWindow popup;
    public View anchor;

    public ScreenShotCleaner(PopupWindow popup, View anchor) {
        this.popup = popup;
        this.anchor = anchor;
    }

    public void show() {
        if (anchor == null) return;
        if (popup.isShowing()) {
            popup.update(anchor, popup.getWidth(), popup.getHeight());
        } else {
            popup.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        popup.dismiss();
    }
}
