package app.common

import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import java.io.EOFException

/** Small helpers of the IM and HTTP code: IM state names, JSON text, text-body detection. */
object CommonUtils {
    /** The name of an IM client state, as ImStatusListener groups them. */
    @JvmStatic
    fun stateName(state: Int): String = when (state) {
        1 -> "disconnected"
        2 -> "connecting"
        3 -> "connected"
        4 -> "logining"
        5 -> "logined"
        6 -> "loginByOther"
        7 -> "connect_error"
        8 -> "wait_network"
        else -> "unknow-$state"
    }

    @JvmStatic
    fun stateToString(state: Int): String = stateName(state)

    /** The text as a JSON object, or null when it is not one. */
    @JvmStatic
    fun parseJsonObject(text: String?): JSONObject? {
        if (text == null) return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * True when the buffer looks like text: its first 16 code points (of at most 64 bytes) hold no
     * control characters other than whitespace.
     */
    @JvmStatic
    fun isText(buffer: Buffer): Boolean {
        return try {
            val prefix = Buffer()
            val byteCount = if (buffer.size < 64) buffer.size else 64L
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0 until 16) {
                if (prefix.exhausted()) break
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            true
        } catch (e: EOFException) {
            false
        }
    }
}
