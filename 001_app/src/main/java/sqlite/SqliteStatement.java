/*
 * Adapts an Android SQLiteStatement to SqlStatement, handing it to SqliteProgram as well and
 * forwarding execute directly to it.
 */
package sqlite;

import android.database.sqlite.SQLiteStatement;

import db.SqlStatement;

public final class SqliteStatement extends SqliteProgram implements SqlStatement {

    public final SQLiteStatement statement;

    public SqliteStatement(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public void execute() {
        statement.execute();
    }

}
