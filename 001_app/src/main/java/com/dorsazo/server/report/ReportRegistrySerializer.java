package com.dorsazo.server.report;

import kotlinx.serialization.KSerializer;

/**
 * Returns Uptime's generated serializer rather than building one per
 * call.
 */
public final class ReportRegistrySerializer {
    public final KSerializer serializer() {
        return Uptime.Companion.serializer();
    }
}
