package app.openapi

/**
 * Only packageName is required; versionCode and versionName may be null.
 */
data class ApkLite(
    val packageName: String,
    val versionCode: Long?,
    val versionName: String?
)

/** The name PackageMonitor.readManifestInfo uses for the same manifest summary. */
typealias ApkLiteInfo = ApkLite
