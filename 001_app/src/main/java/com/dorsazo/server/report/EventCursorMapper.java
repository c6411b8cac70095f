package com.dorsazo.server.report;

import db.SqlStatement;
import functions.BuilderAction;

public final class EventCursorMapper implements BuilderAction {

    /**
     * Casts the argument to SqlStatement and lets mapCursor build the result.
     */
    @Override
    public final Object invoke(Object obj) {
        return ReportManager_EventDao_Impl.mapCursor((SqlStatement) obj);
    }
}
