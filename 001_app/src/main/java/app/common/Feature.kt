package app.common

/** Optional netcore behaviours a build can turn on (NetCoreManager.ENABLED_FEATURES). */
enum class Feature {
    /** Look the nodes up again when the stored user info is missing. */
    RELOOKUP,
}
