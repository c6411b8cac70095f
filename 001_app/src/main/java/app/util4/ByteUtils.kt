package app.util4

import android.content.Context
import app.console.ConsoleRouter2
import app.console.ConsoleRouter2.ParsedLine
import app.network2.Version
import app.openapi.RuleTarget
import app.pkg2.ServiceConnector
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Little-endian readers for zip records, version and signature text helpers, and asset copying.
 * The readers take (offset, buffer).
 */
object ByteUtils {
    @JvmStatic
    fun readU16LE(offset: Int, buf: ByteArray): Int =
        (buf[offset].toInt() and 0xff) or ((buf[offset + 1].toInt() and 0xff) shl 8)

    @JvmStatic
    fun readI16LE(offset: Int, buf: ByteArray): Short = readU16LE(offset, buf).toShort()

    @JvmStatic
    fun readI32LE(offset: Int, buf: ByteArray): Int =
        readU16LE(offset, buf) or (readU16LE(offset + 2, buf) shl 16)

    @JvmStatic
    fun readI32LEAtZero(buf: ByteArray): Int = readI32LE(0, buf)

    @JvmStatic
    fun readU32LE(offset: Int, buf: ByteArray): Long = readI32LE(offset, buf).toLong() and 0xffffffffL

    @JvmStatic
    fun readI64LE(offset: Int, buf: ByteArray): Long =
        readU32LE(offset, buf) or (readU32LE(offset + 4, buf) shl 32)

    @JvmStatic
    fun trimToUpper(text: String?): String = text?.trim()?.uppercase(Locale.US) ?: ""

    /** Signatures compare trimmed and upper case, as AccessController.trimSignatureText gives the caller's. */
    @JvmStatic
    fun normalizeSignature(signature: String?): String =
        trimToUpper(signature)

    @JvmStatic
    fun mapToJson(map: Map<*, *>): String = JSONObject(map).toString()

    /**
     * Why a shell service can't be used while its connector is in this state (any state but 3,
     * connected), e.g. "Service not ready: server-not-install".
     */
    @JvmStatic
    fun errorMessageFor(state: Int): String = "Service not ready: " + ServiceConnector.stateName(state)

    /** A console command line split into domain, command and arguments (null when empty). */
    @JvmStatic
    fun parseCommandLine(line: String): ParsedLine? = ConsoleRouter2.lazyInstance.value.parseCommandLine(line)

    @JvmStatic
    fun parseVersion(version: String?): Version = if (version.isNullOrEmpty()) Version.EMPTY else Version(version)

    @JvmStatic
    fun parsePathData(version: String?): Version = parseVersion(version)

    @JvmStatic
    fun internByteString(version: String?): Version = parseVersion(version)

    /**
     * A rule target: "all" or "*" matches everything, "api" one api, "api.method" one method of
     * it. A bad target fails like the rule parser: "openapi.rules:<line> bad target: x".
     */
    @JvmStatic
    fun parseRuleTarget(lineNo: Int, text: String): RuleTarget {
        val s = text.trim()
        if (s == "all" || s == "*") return RuleTarget(null, null)
        val slash = s.indexOf('.')
        val pkg = if (slash < 0) s else s.substring(0, slash)
        val cls = if (slash < 0) null else s.substring(slash + 1)
        if (pkg.isEmpty() || (cls != null && cls.isEmpty())) {
            throw IllegalArgumentException("openapi.rules:$lineNo bad target: $text")
        }
        return RuleTarget(pkg, cls)
    }

    /** Copies the asset of that name to dir/name, replacing what is there. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyAssetToFile(context: Context, name: String, dir: File): File {
        val target = File(dir, name)
        val tmp = File(dir, "$name.tmp")
        context.assets.open(name).use { input ->
            FileOutputStream(tmp).use { output -> input.copyTo(output) }
        }
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("Can't rename $tmp to $target")
        }
        return target
    }

    @JvmStatic
    @Throws(IOException::class)
    fun extractAsset(context: Context, name: String, dir: File): File = copyAssetToFile(context, name, dir)
}
