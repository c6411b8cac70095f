package app.util4;

import android.app.SearchableInfo;
import android.database.Cursor;
import android.view.View;

import app.observer.CursorBackedAdapter;

/**
 * A search-suggestion adapter: the rows come from querySuggestions for the text typed in
 * searchView (SuggestionFilter runs the query). Nothing in the program builds one yet.
 */
public abstract class PackageDeleteCallback extends CursorBackedAdapter {
    public View searchView;
    public SearchableInfo suggestionSource;

    public abstract Cursor querySuggestions(SearchableInfo source, String query);
}
