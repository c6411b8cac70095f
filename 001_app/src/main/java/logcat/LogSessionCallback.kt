package logcat

/** A log collector's listener; kind 0 hands each line to session. */
class LogSessionCallback(@JvmField val kind: Int, @JvmField val session: LogSession) {
    fun onLine(line: String) {
        when (kind) {
            else -> session.onLine(line)
        }
    }
}
