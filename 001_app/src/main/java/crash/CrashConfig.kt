package crash

/** What the crash reporter attaches to a crash: the env this process runs in, and its listener. */
class CrashConfig(@JvmField val env: String) {
    @JvmField
    var listener: Any? = null
}
