package app.core

import okhttp3.OkHttpClient

/** One third-party report (e.g. CpuMemoryReporter to Guance) run by ThirdpartReportManager. */
interface ThirdpartReporter : Tagged {
    /** Sends one report with the given client; throws on failure. */
    fun reportMetrics(okhttp: OkHttpClient)
}
