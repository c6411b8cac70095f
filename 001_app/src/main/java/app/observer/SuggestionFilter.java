/*
 * Runs suggestion queries for a PackageDeleteCallback adapter: performFiltering turns the
 * constraint into a Cursor on the Filter's worker thread, and publishResults swaps that cursor
 * into the adapter. Both paths cast adapter to PackageDeleteCallback, so it must be one. A failed
 * or skipped query publishes nothing and leaves the current cursor in place.
 */
package app.observer;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import app.util4.PackageDeleteCallback;

/**
 * {@link Filter} used by the suggestion list adapter: converts a
 * {@link CharSequence} query into a {@link Cursor}, delegated to the
 * configured {@link PackageDeleteCallback}.
 */
public final class SuggestionFilter extends Filter {
    public CursorBackedAdapter adapter;

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((PackageDeleteCallback) adapter).cursorToString((Cursor) resultValue);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        PackageDeleteCallback owner = (PackageDeleteCallback) adapter;

        // A null constraint queries with the empty string.
        String filter = constraint == null ? "" : constraint.toString();

        Cursor cursor = null;
        View searchPanel = owner.searchView;
        // Only query while the view and its window are visible.
        if (searchPanel.getVisibility() == 0
                && searchPanel.getWindowVisibility() == 0) {
            try {
                cursor = owner.querySuggestions(owner.suggestionSource, filter);
                if (cursor != null) {
                    // Calling getCount inside the try makes any failure in computing the result
                    // surface here, where it is caught and logged, rather than later.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }

        FilterResults results = new FilterResults();
        // No cursor gives count 0 and null values, which publishResults treats as nothing to show.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        CursorBackedAdapter owner = adapter;
        Cursor oldCursor = owner.cursor;
        if (results.values == null) {
            // Nothing to publish.
            return;
        }
        Cursor newCursor = (Cursor) results.values;
        // The same cursor instance is not passed to changeCursor again.
        if (newCursor != oldCursor) {
            ((PackageDeleteCallback) owner).changeCursor(newCursor);
        }
    }
}
