package com.dorsazo.server.report;

import kotlinx.serialization.KSerializer;

/**
 * Hands out OssStsToken's generated serializer; this class builds nothing and holds no state.
 */
public final class ReportItemSerializer {
    public final KSerializer serializer() {
        return OssStsToken.Companion.serializer();
    }
}
