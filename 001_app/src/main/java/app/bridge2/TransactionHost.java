package app.bridge2;

import db.DbConnection;

/**
 * Implementations expose the DbConnection their transactions run against.
 */
public interface TransactionHost{
	public DbConnection getCallback();
}
