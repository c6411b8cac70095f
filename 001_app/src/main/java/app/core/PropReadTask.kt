package app.core

import android.os.SystemProperties

/** Reads one system property for the callers that only have its name ("" when unset). */
object PropReadTask {
    @JvmStatic
    fun readProp(key: String): String = SystemProperties.get(key, "")
}
