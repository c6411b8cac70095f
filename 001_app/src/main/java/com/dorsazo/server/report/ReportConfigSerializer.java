package com.dorsazo.server.report;

import kotlinx.serialization.KSerializer;

/**
 * Returns PrepareBlobRstSerializer.INSTANCE; nothing is constructed per call.
 */
public final class ReportConfigSerializer {
    public final KSerializer serializer() {
        return PrepareBlobRstSerializer.INSTANCE;
    }
}
