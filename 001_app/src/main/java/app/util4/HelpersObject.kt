package app.util4

import app.binding.ParcelDecoder
import app.im.ImManager
import app.runtime.AppGlobals
import com.dorsazo.server.report.UmengReporter
import java.io.Closeable
import java.io.File
import java.net.Socket
import java.util.Calendar

/**
 * The helper bag as callers name it (Helpers.x): the string helpers of Helpers.kt and the
 * logging facade and shared accessors of ParcelDecoder's companion, under the names these
 * callers use.
 */
object Helpers {
    /** Helpers.L.logVerbose(tag, msg): the two-argument log calls. */
    @JvmField
    val L: Helpers = this

    @JvmStatic
    fun isLogEnabled(): Boolean = ParcelDecoder.isLogEnabled()

    @JvmStatic
    fun d(tag: String?, message: Any?) = ParcelDecoder.debug(tag, message)

    @JvmStatic
    fun i(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = ParcelDecoder.info(tag, throwable, message, args)

    @JvmStatic
    fun w(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = ParcelDecoder.warn(tag, throwable, message, args)

    @JvmStatic
    fun e(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = ParcelDecoder.error(tag, throwable, message, args)

    @JvmStatic
    fun log(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = ParcelDecoder.log(tag, throwable, message, args)

    @JvmStatic
    fun logMessage(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = ParcelDecoder.verbose(tag, throwable, message, args)

    @JvmStatic
    fun logLine(tag: String?, message: Any?) = ParcelDecoder.info(tag, message)

    @JvmStatic
    fun logVerbose(tag: String?, message: String?) = ParcelDecoder.logVerbose(tag, message)

    @JvmStatic
    fun logWarn(tag: String?, message: String?) = ParcelDecoder.logWarning(tag, message)

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) = ParcelDecoder.closeQuietly(closeable)

    @JvmStatic
    fun closeSocketQuietly(socket: Socket?) = ParcelDecoder.closeSocketQuietly(socket)

    @JvmStatic
    fun formatTimestamp(timestamp: Long, calendar: Calendar): String = ParcelDecoder.formatTimestamp(timestamp, calendar)

    @JvmStatic
    fun getKeyValueStore(): dorsazo.client.KeyValueStore = dorsazo.client.KeyValueStore.instance

    @JvmStatic
    fun imManager(): ImManager = ParcelDecoder.getConfig()

    @JvmStatic
    fun umengReporter(): UmengReporter = ParcelDecoder.getReportService()

    /** The named system service, cast to the type the caller expects. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getSystemService(name: String): T = AppGlobals.getAppContext().getSystemService(name) as T

    @JvmStatic
    fun getSystemService2(s: String, s1: String): Any = app.util4.getSystemService2(s, s1)

    @JvmStatic
    fun parseVersion(version: String?): app.network2.Version = ByteUtils.parseVersion(version)

    @JvmStatic
    fun isNotNull(o: Any?): Boolean = app.util4.isNotNull(o)

    @JvmStatic
    fun concatTwo(s: String?, s1: String?): String = app.util4.concatTwo(s.toString(), s1.toString())

    @JvmStatic
    fun concatFile(file: File, s: String): String = app.util4.concatFile(file, s)

    @JvmStatic
    fun concat3(s: String, s1: String, s2: String): String = app.util4.concat3(s, s1, s2)

    @JvmStatic
    fun concatThreeBuilt(s: String, s1: String, s2: String): String = app.util4.concatThreeBuilt(s, s1, s2)

    @JvmStatic
    fun buildIntString(i: Int, s: String, s1: String): StringBuilder = app.util4.buildIntString(i, s, s1)

    @JvmStatic
    fun appendThree(builder: StringBuilder, s: String, s1: String, s2: String): String = builder.appendThree(s, s1, s2)

    @JvmStatic
    fun appendFour(builder: StringBuilder, s: String, s1: String, s2: String, s3: String) = builder.appendFour(s, s1, s2, s3)

    @JvmStatic
    fun appendAll(builder: StringBuilder, s: Any?, s1: Any?, s2: Any?, s3: Any?) {
        builder.append(s).append(s1).append(s2).append(s3)
    }

    @JvmStatic
    fun startBuilder(s: Any?, value: Any?, s1: Any?): StringBuilder = StringBuilder().append(s).append(value).append(s1)

    @JvmStatic
    fun finish(builder: StringBuilder, s: Any?, s1: Any?, s2: Any?): String = builder.append(s).append(s1).append(s2).toString()

    /**
     * Writes bytes from..to-1 of value (byte 0 is the most significant) as lower-case hex into buf
     * at offset, two characters a byte: the pieces of a UUID's text form.
     */
    @JvmStatic
    fun writeHex(value: Long, buf: ByteArray, offset: Int, from: Int, to: Int) {
        var pos = offset
        for (index in from until to) {
            val b = ((value ushr (56 - 8 * index)) and 0xff).toInt()
            buf[pos++] = HEX[b ushr 4]
            buf[pos++] = HEX[b and 0xf]
        }
    }

    private val HEX = "0123456789abcdef".toByteArray()
}
