package com.dorsazo.server.report;

import db.SqlStatement;
import functions.BuilderAction;

public final class IndexedEventLookup implements BuilderAction {
    public final int kind;
    public final int index;

    public IndexedEventLookup(int index, int kind) {
        this.kind = kind;
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 queries event states at index. Any other kind always throws
        // IndexOutOfBoundsException naming that index.
        switch (this.kind) {
            case 0:
                return ReportManager_EventDao_Impl.queryEventStates2(this.index, (SqlStatement) obj);
            default:
                ((Integer) obj).intValue();
                throw new IndexOutOfBoundsException("Collection doesn't contain element at index " + this.index + ".");
        }
    }
}
