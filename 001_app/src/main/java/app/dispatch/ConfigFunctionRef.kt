package app.dispatch

import app.dispatch.DispatchConfigStore as FileInfo
import app.pkg3.RomInstaller
import functions.BuilderAction

/**
 * Kind 0 refreshes the receiver as FileInfo and returns Unit. Any other kind hands p to
 * RomInstaller and returns p unchanged. In both cases p must be a String.
 */
class ConfigFunctionRef(
    private val receiver: Any,
    private val kind: Int,
) : BuilderAction {
override fun invoke(p: Any?): Any? {
        return when (kind) {

        0 -> run {
            (receiver as FileInfo).refresh(p as String, false)
            Unit
        }

        else -> run {
            RomInstaller.installRom(p as String, false)
            p
        }
    }
}
}
