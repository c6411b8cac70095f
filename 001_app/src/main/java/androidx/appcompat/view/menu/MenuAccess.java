package androidx.appcompat.view.menu;

import android.os.Handler;
import android.view.MenuItem;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Reaches the package-private parts of appcompat's menu classes that the app's menu callbacks
 * (app.profile.install.MultiDispatcher) work on: the cascading popup's hover handler and showing
 * menus, a showing menu's MenuBuilder, and a presenter's menu.
 */
public final class MenuAccess {
    private MenuAccess() {
    }

    /** The handler a CascadingMenuPopup posts sub-menu hover actions on. */
    public static Handler hoverHandler(Object popup) {
        return ((CascadingMenuPopup) popup).mSubMenuHoverHandler;
    }

    /** The CascadingMenuInfo list of a CascadingMenuPopup, outermost first. */
    public static List<?> showingMenus(Object popup) {
        return ((CascadingMenuPopup) popup).mShowingMenus;
    }

    /** The menu of one CascadingMenuInfo (a private class, so its field is read reflectively). */
    public static MenuBuilder menuOf(Object info) {
        try {
            Field field = info.getClass().getDeclaredField("menu");
            field.setAccessible(true);
            return (MenuBuilder) field.get(info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The menu a presenter was initialised for. */
    public static MenuBuilder menuOf(BaseMenuPresenter presenter) {
        return presenter.mMenu;
    }

    /**
     * The delayed hover action: closes the deeper menu [nextInfo] at once, then opens [item]'s
     * sub-menu (kept open) when the item is enabled and has one.
     */
    public static Runnable hoverRunnable(Object popup, Object nextInfo, MenuItem item, MenuBuilder menu) {
        CascadingMenuPopup cascading = (CascadingMenuPopup) popup;
        return () -> {
            if (nextInfo != null) {
                cascading.mShouldCloseImmediately = true;
                menuOf(nextInfo).close(false);
                cascading.mShouldCloseImmediately = false;
            }
            if (item.isEnabled() && item.hasSubMenu()) {
                menu.performItemAction(item, 4);
            }
        };
    }
}
