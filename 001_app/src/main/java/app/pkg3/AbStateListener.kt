package app.pkg3

/**
 * Hears an A/B ROM install: state 0 prepared, 1-3 writing, 4-5 verifying/finalizing, 6 done (reboot
 * needed), 7-9 failed; errorCode is update_engine's code (-1 when none).
 */
interface AbStateListener {
    fun onAbStateChanged(state: Int, errorCode: Int, info: String)
}
