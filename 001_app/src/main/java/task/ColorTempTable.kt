package task

/**
 * Small helpers the callers reach through this name: string builders started from two parts,
 * flag tests, and the table of signal format codes.
 */
object ColorTempTable {
    /** A StringBuilder holding first then second. */
    @JvmStatic
    fun newBuilder(first: String?, second: String?): StringBuilder = StringBuilder().append(first).append(second)

    @JvmStatic
    fun concatToBuilder(first: String?, second: String?): StringBuilder = newBuilder(first, second)

    /** True when every bit of flag is set in flags. */
    @JvmStatic
    fun hasFlag(flags: Int, flag: Int): Boolean = (flags and flag) == flag

    /** The signal format codes 0 to last, in order. */
    @JvmStatic
    fun values(last: Int): List<Int> = (0..last).toList()
}
