package app.bridge2;

import androidx.sqlite.SQLiteConnection;

/**
 * Implementations expose the SQLiteConnection their transactions run against.
 */
public interface TransactionHost{
	public SQLiteConnection getCallback();
}
