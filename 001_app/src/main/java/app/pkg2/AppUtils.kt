/*
 * Collects static helpers: hex and MD5 encoding, reading bytes and text from files, streams and
 * assets, write-then-rename file output, storage size formatting, and main-thread assertions. The
 * readers chain together: readFileBytes and readStreamText both go through readBytes, and the
 * resulting bytes pass through decodeText, which picks a charset. The process name is read once
 * from /proc and cached in processName, which getProcessName and processName() share. The thread
 * assertions compare against mainThread, which is captured when the object is first initialized.
 */
package app.pkg2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.util.Base64
import app.util.closeQuietly
import app.runtime.AppGlobals
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object AppUtils {
    /**
     * Captured from the main Looper once, at object initialization, so the identity checks in the
     * assert methods work from any calling thread.
     */
    @JvmField
    val mainThread: Thread = Looper.getMainLooper().thread

    /**
     * Masks each byte to 0..255 and left-pads single digits, so every byte yields exactly two
     * lowercase characters; e.g. byte -1 gives ff and byte 10 gives 0a.
     */
    @JvmStatic
    fun toHex(bs: ByteArray): String {
        val sb = StringBuilder()
        for (b in bs) {
            val hexString = Integer.toHexString(b.toInt() and 0xFF)
            if (hexString.length == 1) {
                sb.append('0')
            }
            sb.append(hexString)
        }
        return sb.toString()
    }

    /**
     * Cache for getProcessName; it is null until the first successful read and stays null when
     * reading fails.
     */
    @JvmField
    var processName: String? = null

    @JvmStatic
    fun getProcessName(): String {
        // Fast path without locking; the synchronized block repeats the check so only one thread
        // reads /proc.
        AppUtils.processName?.let { return it }
        synchronized(AppUtils::class) {
            var processName = processName
            if (processName != null) {
                return processName
            }
            val pid = Process.myPid()
            // Only the first 200 bytes are read; cmdline holds NUL-separated arguments, so the
            // scan below stops at the first NUL and keeps just the first one.
            val buffer = ByteArray(200)
            var fileInputStream: FileInputStream? = null
            try {
                fileInputStream = FileInputStream("/proc/$pid/cmdline")
                // If read returns -1 on an empty file, the loop never runs and an empty name is
                // cached.
                val length = fileInputStream.read(buffer)
                var i = 0
                while (i < length && buffer[i].toInt() != 0) {
                    i++
                }
                processName = String(buffer, 0, i, Charsets.UTF_8)
                AppUtils.processName = processName
                return processName
            } catch (ignored: IOException) {
                // This fallback is not cached, so a later call tries the read again.
                return "unknow-$pid"
            } finally {
                fileInputStream.closeQuietly()
            }
        }
    }

    @JvmStatic
    fun getAvailableSpace(path: String): Long {
        // Multiplies blocks by block size as Long so large volumes do not overflow Int; any
        // throwable, such as a bad path, yields -1.
        return try {
            val statFs = StatFs(path)
            statFs.availableBlocks.toLong() * statFs.blockSize.toLong()
        } catch (throwable: Throwable) {
            -1L
        }
    }

    @JvmStatic
    fun formatSize(size: Long): String {
        // Thresholds are powers of 1024; e.g. 1536 gives 1.50 kb and 3145728 gives 3.00 mb.
        // Negative sizes take the first branch, and sizes of 1024^4 or more fall back to the plain
        // byte form.
        return when {
            size < 1024L -> "$size bytes"
            size < 1048576L -> String.format(Locale.CHINA, "%.2f kb", size / 1024.0f)
            size < 1073741824L -> String.format(Locale.CHINA, "%.2f mb", size / 1024.0f / 1024.0f)
            size < 1099511627776L -> String.format(Locale.CHINA, "%.2f gb", size / 1024.0f / 1024.0f / 1024.0f)
            else -> "$size bytes"
        }
    }

    @JvmStatic
    fun isDebuggable(context: Context): Boolean {
        return try {
            // Queries the package named by the literal rather than the context's own package and
            // tests the flag bit with value 2; a package that is not installed counts as false.
            context.packageManager.getApplicationInfo("ashy.earl.valberen", 0).flags and 2 != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** The names callers give md5: the device id of a MAC is md5(mac, true). */
    @JvmStatic
    fun md5Hex(message: String, useHex: Boolean): String = md5(message, useHex)

    @JvmStatic
    fun deviceIdFromMac(mac: String, useHex: Boolean): String = md5(mac, useHex)

    /**
     * Hashes the UTF-8 bytes of message; useHex gives 32 hex characters via toHex, otherwise
     * Base64 with flags 3. Both checked exceptions are rethrown as RuntimeException.
     */
    @JvmStatic
    fun md5(message: String, useHex: Boolean): String {
        return try {
            val messageDigest = MessageDigest.getInstance("MD5")
            val digest = messageDigest.digest(message.toByteArray(charset("UTF-8")))
            if (useHex) {
                toHex(digest)
            } else {
                Base64.encodeToString(digest, 3)
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        } catch (e2: UnsupportedEncodingException) {
            e2.printStackTrace()
            throw RuntimeException(e2)
        }
    }

    /**
     * Copies the stream into memory in 8096-byte reads until read returns 0 or less; null input
     * gives null. On IOException it returns whatever was read so far, and any other throwable is
     * rethrown. The stream is closed only when closeStream is true.
     */
    @JvmStatic
    fun readBytes(stream: InputStream?, closeStream: Boolean): ByteArray? {
        if (stream == null) {
            return null
        }
        val buf = ByteArray(8096)
        val byteArrayOutputStream = ByteArrayOutputStream()
        try {
            while (true) {
                @Suppress("NAME_SHADOWING") val stream = stream.read(buf)
                if (stream <= 0) {
                    break
                }
                byteArrayOutputStream.write(buf, 0, stream)
            }
            if (!closeStream) {
                return byteArrayOutputStream.toByteArray()
            }
        } catch (ignored: IOException) {
            return if (closeStream) {
                stream.closeQuietly()
                byteArrayOutputStream.toByteArray()
            } else {
                byteArrayOutputStream.toByteArray()
            }
        } catch (th: Throwable) {
            if (closeStream) {
                stream.closeQuietly()
            }
            throw th
        }
        stream.closeQuietly()
        return byteArrayOutputStream.toByteArray()
    }

    @JvmStatic
    fun readFileBytes(path: String): ByteArray? {
        return try {
            // readBytes runs with closeStream false, so this method owns the close on every path;
            // a file that cannot be opened throws IOException and yields null.
            val fileInputStream = FileInputStream(path)
            var bytes: ByteArray? = null
            try {
                bytes = readBytes(fileInputStream, false)
                fileInputStream.closeQuietly()
                bytes
            } catch (ignored: IOException) {
                fileInputStream.closeQuietly()
                bytes
            } catch (th: Throwable) {
                fileInputStream.closeQuietly()
                throw th
            }
        } catch (ignored: IOException) {
            null
        }
    }

    @JvmStatic
    fun readFile(path: String): String? = readFileText(path)

    @JvmStatic
    fun readFileText(path: String): String? {
        // Null from readFileBytes passes through as null; an empty file decodes to an empty
        // string.
        return readFileBytes(path)?.let { decodeText(it) }
    }

    // Picks the charset from a byte-order mark, falling back to the platform default.
    @JvmStatic
    fun decodeText(bytes: ByteArray): String {
        val byteArrayLength = bytes.size
        if (byteArrayLength != 0) {
            val charset: Charset
            val position: Int
            // Each branch matches a byte-order-mark prefix and skips it through position. The
            // length tests are strict, so input that is only a mark, e.g. exactly three bytes
            // here, falls through to the default charset.
            if (byteArrayLength > 3 && bytes[0] == (-17).toByte() && bytes[1] == (-69).toByte() && bytes[2] == (-65).toByte()) {
                charset = Charset.forName("UTF-8")
                position = 3
            } else if (byteArrayLength > 2 && bytes[0] == (-1).toByte() && bytes[1] == (-2).toByte() && !(byteArrayLength > 4 && bytes[2] == 0.toByte() && bytes[3] == 0.toByte())) {
                charset = Charset.forName("UTF-16LE")
                position = 2
            } else if (byteArrayLength > 2 && bytes[0] == (-2).toByte() && bytes[1] == (-1).toByte()) {
                charset = Charset.forName("UTF-16BE")
                position = 2
            } else if (byteArrayLength > 4 && bytes[0] == (-1).toByte() && bytes[1] == (-2).toByte() && bytes[2] == 0.toByte() && bytes[3] == 0.toByte()) {
                charset = Charset.forName("UTF-32LE")
                position = 4
            } else if (byteArrayLength > 4 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() && bytes[2] == (-2).toByte() && bytes[3] == (-1).toByte()) {
                charset = Charset.forName("UTF-32BE")
                position = 4
            } else {
                charset = Charset.defaultCharset()
                position = 0
            }
            return String(bytes, position, byteArrayLength - position, charset)
        }
        return ""
    }

    @JvmStatic
    fun readStreamText(stream: InputStream?): String? {
        // Passes false so the stream stays open; the caller closes it, as readAssetText does in
        // its finally block.
        return readBytes(stream, false)?.let { decodeText(it) }
    }

    /** A config file the app ships with (an asset); null when it is missing. */
    @JvmStatic
    fun readConfigFile(fileName: String): String? = readAssetText(fileName)

    @JvmStatic
    fun readStream(stream: InputStream?): String? = readStreamText(stream)

    @JvmStatic
    fun readAssetText(fileName: String): String? {
        // A missing asset makes open throw IOException, which becomes null; the finally block
        // closes the stream whether or not reading succeeded.
        val assets = AppGlobals.getAppContext().assets
        var open: InputStream? = null
        return try {
            open = assets.open(fileName)
            readStreamText(open)
        } catch (ignored: IOException) {
            null
        } finally {
            open.closeQuietly()
        }
    }

    // Writes to a temporary file first, then renames it over the target.
    @JvmStatic
    fun writeFileText(path: String, content: String) {
        val bytes = content.toByteArray(Charsets.UTF_8)
        var stream: FileOutputStream? = null
        try {
            val file = File(path)
            val file2 = File("$path.tmp")
            val file3 = file.parentFile
            // Returns without writing when the target has no parent, the parent cannot be created,
            // or the temporary file cannot be created; the caller gets no signal.
            if (file3 == null || !file3.exists() && !file3.mkdirs()
                || !file2.exists() && !file2.createNewFile()) {
                return
            }
            stream = FileOutputStream(file2)
            stream.write(bytes)
            // Syncs to storage and closes before renameTo, so the target is replaced only by fully
            // written bytes. The rename result and any IOException are ignored.
            stream.fd.sync()
            stream.closeQuietly()
            file2.renameTo(file)
        } catch (ignored: IOException) {
        } finally {
            stream.closeQuietly()
        }
    }

    @JvmStatic
    fun assertNotMainThread() {
        // Throws IllegalAccessError, an Error rather than an Exception, so catch blocks for
        // Exception do not absorb it.
        if (Thread.currentThread() === mainThread) {
            throw IllegalAccessError("This method must be invoked not in main thread!")
        }
    }

    @JvmStatic
    fun checkMainThread() = assertMainThread()

    @JvmStatic
    fun checkThread() = assertMainThread()

    /** MainThread.check(): the same as assertMainThread. */
    @JvmStatic
    fun check() = assertMainThread()

    @JvmStatic
    fun processName(): String = getProcessName()

    /** Throws on the main thread: the work belongs on a worker. */
    @JvmStatic
    fun assertWorkerThread() = assertNotMainThread()

    @JvmStatic
    fun assertMainThread() {
        // Fails on any thread other than mainThread and puts the current thread's toString in the
        // message.
        if (mainThread !== Thread.currentThread()) {
            throw IllegalAccessError("This method must be access in Main thread, current is :" + Thread.currentThread())
        }
    }
}
