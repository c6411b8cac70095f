package com.dorsazo.server.report;

import androidx.sqlite.SQLiteConnection;
import kotlin.jvm.functions.Function1;

public final class EventCursorMapper implements Function1 {

    /**
     * Casts the argument to the connection and reads the distinct keys through it (getKeys).
     */
    @Override
    public final Object invoke(Object obj) {
        return ReportManager_EventDao_Impl.queryKeys((SQLiteConnection) obj);
    }
}
