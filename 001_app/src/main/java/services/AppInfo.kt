package services

/** What ServerApp records at start: the package version, the env in use and the asset's default env. */
object AppInfo {
    @JvmField
    var versionCode = 0

    @JvmField
    var versionName = ""

    @JvmField
    var env = ""

    @JvmField
    var defaultEnv = ""

    @JvmField
    var extra: ExtraInfo? = null

    @JvmField
    var statusManager: Any? = null
}

/** Free text that goes with the app info. */
class ExtraInfo {
    @JvmField
    var text = ""
}
