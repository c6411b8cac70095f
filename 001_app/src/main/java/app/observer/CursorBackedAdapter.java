package app.observer;

import android.database.Cursor;
import android.widget.BaseAdapter;

/**
 * A list adapter over a Cursor (the CursorAdapter state SettingsChangeObserver mode 0,
 * AdapterDataObserver mode 0 and SuggestionFilter read and write). Nothing in the program builds
 * one yet; subclasses supply the cursor handling.
 */
public abstract class CursorBackedAdapter extends BaseAdapter {
    /** The cursor holds valid rows (cleared when it is invalidated). */
    public boolean dataValid;
    /** Requery the cursor when its content changes. */
    public boolean autoRequery;
    public Cursor cursor;

    /** Puts the new cursor in place and closes the old one. */
    public abstract void changeCursor(Cursor newCursor);

    /** The text a row stands for (e.g. in a search box). */
    public abstract CharSequence cursorToString(Cursor row);
}
