package com.dorsazo.server.report;

import kotlin.jvm.functions.Function0;

/**
 * Builds the object chosen by factoryId: 0 gives an OssUploader, 1 ReportManager.create(), and 2
 * an UmengReporter.
 */
public final class ReportObjectFactory implements Function0 {
    public final int factoryId;

    public ReportObjectFactory(int index) {
        this.factoryId = index;
    }

    @Override
    public final Object invoke() {
        switch (this.factoryId) {
            case 0:
                return new OssUploader();
            case 1:
                return ReportManager.create();
            case 2:
                return new UmengReporter();
            // Any other id, negative ones included, gives a new UptimeReporter instead of failing.
            default:
                return new UptimeReporter();
        }
    }
}
