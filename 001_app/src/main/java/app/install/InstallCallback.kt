package app.install

import java.io.Serializable

/**
 * Hears how a profile install ended: logInstallResult gets the result code and its data, and
 * logDiagnostic is told of each diagnostic along the way.
 */
interface InstallCallback {
    fun logInstallResult(code: Int, data: Serializable?)

    fun logDiagnostic()
}
