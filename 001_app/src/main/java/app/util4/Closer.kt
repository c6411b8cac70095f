package app.util4

import android.os.Bundle
import android.os.Parcelable
import java.io.File
import java.io.Serializable

/** Bundles from key/value pairs, and whole-file text. */
object Closer {
    /** Values of the common types go in under their own type; anything else as its string. */
    @JvmStatic
    fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
        val bundle = Bundle(pairs.size)
        for ((key, value) in pairs) {
            when (value) {
                null -> bundle.putString(key, null)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    @JvmStatic
    fun toBundle(vararg pairs: Pair<String, Any?>): Bundle = bundleOf(*pairs)

    @JvmStatic
    fun readText(file: File): String = file.readText()
}
