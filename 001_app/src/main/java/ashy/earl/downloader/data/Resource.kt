/*
 * Holds one downloaded resource as a Room row keyed by id, with its response headers stored as one
 * flattened JSON object string. The companion's flattenHeaders builds that string from a header
 * map, and headerMap parses it back on first access so that header() can look names up without
 * regard to case. guessMd5FromHeaders works from the same kind of raw map: it takes a digest from
 * Content-MD5 when that decodes to 16 bytes, otherwise from a 32-hex-digit ETag, and otherwise
 * returns an empty string.
 */
package ashy.earl.downloader.data

import android.util.Base64
import androidx.room.Entity
import androidx.room.Ignore
import org.json.JSONObject

@Entity(primaryKeys = ["id"], tableName = "resource")
data class Resource(
    val id: Long,
    val url: String,
    val etag: String,
    val path: String,
    val size: Long,
    val md5: String,
    val mime: String,
    val encoding: String,
    val headers: String
) {

    // cache parsed headers
    @delegate:Ignore
    val headerMap: Map<String, String> by lazy(LazyThreadSafetyMode.NONE) {
        // An empty string means no headers were stored (flattenHeaders writes "" for an empty
        // map), and it skips a JSON parse of an empty string.
        if (headers.isEmpty()) return@lazy emptyMap()
        val obj = JSONObject(headers)
        HashMap<String, String>(obj.length()).apply {
            for (key in obj.keys()) {
                put(key, obj.getString(key))
            }
        }
    }

    fun hasHeaders() = headers.isNotEmpty()

    /**
     * Linear scan ignoring case; if two keys differ only in case, whichever the map yields first
     * wins.
     */
    fun header(name: String): String? = headerMap.entries.find {
        name.equals(it.key, true)
    }?.value

    companion object {
        private val MD5_PATTERN = Regex("^[0-9a-fA-F]{32}$")

        val EMPTY = Resource(0L, "", "", "", 0L, "", "", "", "")

        fun flattenHeaders(map: Map<String, String>) = when {
            map.isEmpty() -> ""
            else -> map.entries
                .fold(JSONObject()) { obj, (key, value) -> obj.put(key, value) }
                .toString()
        }

        fun guessMd5FromHeaders(map: Map<String, String>): String {
            // 1. 尝试将Content-MD5为Base64解码为MD5
            map.entries.find {
                "Content-MD5".equals(it.key, true)
            }?.value?.takeIf(String::isNotEmpty)?.let {
                try {
                    val array = Base64.decode(it, Base64.DEFAULT)
                    // Any other decoded length falls through to the ETag check.
                    if (array.size == 16) {
                        return buildString {
                            array.forEach { byte ->
                                val hex = Integer.toHexString(byte.toInt() and 0xFF)
                                // Pads single-digit bytes, e.g. 0x0A gives "0a", so 16 bytes
                                // always give 32 characters.
                                if (hex.length == 1) {
                                    append('0')
                                }
                                append(hex)
                            }
                        }
                    }
                } catch (ignore: Throwable) {
                }
            }
            // 2. 尝试使用ETag作为MD5
            val etag = (map.entries.find { "ETag".equals(it.key, true) }?.value
                ?: "").removePrefix("W/").trim('\"')
            // For example, W/"0123456789ABCDEF0123456789ABCDEF" loses its W/ and quotes and is
            // returned lowercased.
            return if (MD5_PATTERN.matches(etag)) etag.lowercase() else ""
        }
    }
}
