package com.dorsazo.server.report;

import androidx.sqlite.SQLiteConnection;
import kotlin.jvm.functions.Function1;

public final class IndexedEventLookup implements Function1 {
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
                return ReportManager_EventDao_Impl.queryEventStates2(this.index, (SQLiteConnection) obj);
            default:
                ((Integer) obj).intValue();
                throw new IndexOutOfBoundsException("Collection doesn't contain element at index " + this.index + ".");
        }
    }
}
