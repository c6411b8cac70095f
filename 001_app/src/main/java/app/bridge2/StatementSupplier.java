/*
 * Opens a connection through the driver on each invoke, and for kind 0 makes that connection
 * read-only before returning it.
 */
package app.bridge2;

import androidx.sqlite.SQLiteConnection;
import kotlin.jvm.functions.Function0;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteDriver;

public final class StatementSupplier implements Function0 {
  public final SQLiteDriver connection;
  public final String sql;
  public final int kind;

  public StatementSupplier(final SQLiteDriver connection, final String sql, final int kind) {
    this.kind = kind;
    this.connection = connection;
    this.sql = sql;
  }

  @Override
  public final Object invoke() {
    switch(kind){
      case 0:
        /* read-only: queries only */
        final SQLiteConnection statement =
          connection.open(sql);
        SQLite.execSQL(
          statement,
          "PRAGMA query_only = 1"
        );
        return statement;
      default:
        return connection.open(sql);
    }
  }
}
