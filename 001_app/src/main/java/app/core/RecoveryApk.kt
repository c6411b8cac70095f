package app.core

import app.data.ApkInfo

/** The ApkInfo RecoveryHelper hands PackageInstaller for the recovery apk bundled in the assets. */
object RecoveryApk {
    @JvmStatic
    fun bundled(pkg: String, path: String, size: Long): ApkInfo =
        ApkInfo(pkg = pkg, name = "recovery", path = path, from = "assets", size = size, requestBy = "server")
}
