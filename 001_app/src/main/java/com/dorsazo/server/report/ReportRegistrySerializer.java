package com.dorsazo.server.report;

import kotlinx.serialization.KSerializer;

/**
 * Returns the serializer held in UptimeReportSerializer.INSTANCE rather than building one per
 * call.
 */
public final class ReportRegistrySerializer {
    public final KSerializer serializer() {
        return UptimeReportSerializer.INSTANCE;
    }
}
