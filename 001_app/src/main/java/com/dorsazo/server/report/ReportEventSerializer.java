package com.dorsazo.server.report;

import kotlinx.serialization.KSerializer;

/**
 * Hands out the OssTokenSerializer object unchanged; this class holds no state.
 */
public final class ReportEventSerializer {
    public final KSerializer serializer() {
        return OssTokenSerializer.INSTANCE;
    }
}
