package app.bridge2;

import db.DbConnection;
import functions.Producer;
import http.HttpRequest;
import sorting.ActionBuilder;

public final class StatementSupplier implements Producer {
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
        final DbConnection statement =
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
