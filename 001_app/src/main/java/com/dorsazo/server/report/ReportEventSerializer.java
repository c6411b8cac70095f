package com.dorsazo.server.report;

import kotlinx.serialization.KSerializer;

/**
 * Hands out OssTokenSerializer.serializer unchanged; this class holds no state.
 */
public final class ReportEventSerializer {
    public final KSerializer serializer() {
        return OssTokenSerializer.serializer;
    }
}
