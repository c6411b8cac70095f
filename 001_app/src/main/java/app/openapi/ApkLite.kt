package app.openapi

/**
 * Only packageName is required; versionCode and versionName may be null.
 */
data class ApkLite(
    val packageName: String,
    val versionCode: Long?,
    val versionName: String?
)
