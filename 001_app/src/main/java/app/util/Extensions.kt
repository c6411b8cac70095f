package app.util

import app.binding.ParcelDecoder
import org.json.JSONObject
import java.io.Closeable
import java.net.Socket

// Extension forms of the shared helpers (ParcelDecoder's companion), as callers write them:
// stream.closeQuietly(), digest.toHex(), args.joinToText(), json.jsonToMap().

fun Closeable?.closeQuietly() = ParcelDecoder.closeQuietly(this)

fun Socket?.closeSocketQuietly() = ParcelDecoder.closeSocketQuietly(this)

/** Lower-case hex, two digits a byte. */
fun ByteArray.toHex(): String = ParcelDecoder.bytesToHex(this)

/** The words joined with ", ", as joinToString() does. */
fun Array<out String?>?.joinToText(): String = this?.joinToString() ?: ""

/** Each key with its value as a string; a null object gives an empty map. */
fun JSONObject?.jsonToMap(): Map<String, String> {
    if (this == null) return emptyMap()
    val map = LinkedHashMap<String, String>()
    val it = keys()
    while (it.hasNext()) {
        val key = it.next()
        map[key] = optString(key)
    }
    return map
}
