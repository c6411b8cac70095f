package com.dorsazo.server.report;

import kotlinx.serialization.KSerializer;

/**
 * Returns PrepareBlobRst's generated serializer; nothing is constructed per call.
 */
public final class ReportConfigSerializer {
    public final KSerializer serializer() {
        return PrepareBlobRst.Companion.serializer();
    }
}
