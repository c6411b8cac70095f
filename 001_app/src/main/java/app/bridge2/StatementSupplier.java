package app.bridge2;

import androidx.sqlite.SQLiteConnection;
import kotlin.jvm.functions.Function0;
import http.HttpRequest;
import sorting.ActionBuilder;

public final class StatementSupplier implements Function0 {
  public final HttpRequest connection;
  public final String sql;
  public final int kind;

  public StatementSupplier(final HttpRequest connection, final String sql, final int kind) {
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
        ActionBuilder.executeSql(
          "PRAGMA query_only = 1",
          statement
        );
        return statement;
      default:
        return connection.open(sql);
    }
  }
}
