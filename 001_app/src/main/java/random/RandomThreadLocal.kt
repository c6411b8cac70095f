package random

import java.util.Calendar
import java.util.Random

/** One object per thread, made on first use there: kind 1 a Calendar, any other kind a Random. */
class RandomThreadLocal(@JvmField val kind: Int) : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = when (kind) {
        1 -> Calendar.getInstance()
        else -> Random()
    }
}
