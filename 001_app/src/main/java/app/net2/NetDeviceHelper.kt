/*
 * Maps networking failures to error codes, parses time and date strings, stores certificates on
 * disk, builds device identifiers and answers callbacks from several subsystems. The static
 * helpers in the companion are self-contained: wrapNetworkException turns an IOException into a
 * NetCoreException type and code pair; loadCaCerts and saveCaCerts keep a certificate map in step
 * with the files in NetCore.casDir; getCpuId, getDiskDid and getMediaTypeByName derive strings
 * from the device or a file name. The instance methods implement the interface callbacks, and
 * logInstallResult and logDiagnostic stay silent when mode is 7. getDiskDid stores its result in
 * NetCore.globalTag, so only the first successful call reads the disk.
 */
package app.net2

import okhttp3.MediaType.Companion.toMediaType
import app.coroutine.ContextKey

import app.events.DeviceCallback

import app.filter.RecordFilter

import app.install.InstallCallback

import app.records.FlagMessage
import app.records.Packet

import app.netcore.CertValidityException
import app.netcore.ErrorHandler
import app.netcore.LogCache
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.netcore.NetCoreLogger
import app.netcore.PemFileFilter

import app.core.MessageCallback

import app.runtime.AppGlobals

import app.screen3.ScreenManager

import app.network2.NetworkHelper

import task.ColorTempTable

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.DeviceApi
import app.device.DeviceCommands
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log

import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.lang.reflect.ParameterizedType
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException

import okhttp3.MediaType

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The only constructor argument, mode, is read by logInstallResult and logDiagnostic;
 * parseSizeSpec creates instances with mode 19.
 */
class NetDeviceHelper(@JvmField val mode: Int) : DeviceCallback, RecordFilter, InstallCallback, ContextKey,
    ErrorHandler, NetCoreLogger, MessageCallback, DeviceApi {

    companion object {

        @JvmStatic
        fun getSharedConfig(): NetCore {
            // Every caller gets the one NetCore held by NetCore.defaultLazy, not a new
            // configuration.
            return NetCore.defaultLazy.value
        }

        @JvmStatic
        fun toHostAddress(inetAddress: InetAddress?): String {
            // A null address yields an empty string instead of throwing.
            if (inetAddress == null) {
                return ""
            }
            return inetAddress.hostAddress
        }

        @JvmStatic
        fun wrapNetworkException(throwable: IOException): NetCoreException {
            // This check comes before the NetCoreException check, so a NetCoreException whose
            // cause is a CertValidityException is still rewrapped as type 2, code 9.
            if (throwable.cause is CertValidityException) {
                return NetCoreException(2, 9, NetCoreException.codeName(9), throwable)
            }
            if (throwable is NetCoreException) {
                return throwable
            }
            if (throwable is SocketTimeoutException) {
                return NetCoreException(2, 13, "", throwable)
            }
            // ConnectException is a SocketException, so it must be handled before the when below
            // or it would fall into the SocketException branch (code 25).
            if (throwable is ConnectException) {
                // Walk at most 20 levels of the cause chain looking for an unreachable network
                var cause: Throwable? = throwable
                var depth = 20
                while (depth > 0) {
                    val current = cause
                    // On the first pass current is the thrown exception itself, so its own errno
                    // or message is checked before any cause. For example, a ConnectException
                    // whose cause is an ErrnoException with ENETUNREACH yields type 2, code 27.
                    if (current is ErrnoException && current.errno == OsConstants.ENETUNREACH) {
                        return NetCoreException(2, 27, "", throwable)
                    }
                    // The text match catches the same condition when it is reported only in a
                    // ConnectException message and not as an errno.
                    if (current is ConnectException && (current.message ?: "").contains("Network is unreachable")) {
                        return NetCoreException(2, 27, "", throwable)
                    }
                    cause = current?.cause
                    if (cause == null) {
                        break
                    }
                    depth--
                }
                // A connect failure with no unreachable-network sign in the chain becomes type 5,
                // code 14.
                return NetCoreException(5, 14, "", throwable)
            }
            // Subclasses come before their superclasses, so each one gets its own code. The four
            // specific SSL exceptions come before SSLException (code 18), and
            // NoRouteToHostException (code 11) comes before SocketException (code 25).
            when (throwable) {
                is NoRouteToHostException -> return NetCoreException(4, 11, "", throwable)
                is EOFException -> return NetCoreException(4, 15, "", throwable)
                is FileNotFoundException -> return NetCoreException(4, 6, "", throwable)
                is MalformedURLException -> return NetCoreException(4, 16, "", throwable)
                is ProtocolException -> return NetCoreException(4, 17, "", throwable)
                is SSLHandshakeException -> return NetCoreException(4, 19, "", throwable)
                is SSLKeyException -> return NetCoreException(4, 20, "", throwable)
                is SSLPeerUnverifiedException -> return NetCoreException(4, 21, "", throwable)
                is SSLProtocolException -> return NetCoreException(4, 22, "", throwable)
                is SSLException -> return NetCoreException(4, 18, "", throwable)
                is UnsupportedEncodingException -> return NetCoreException(4, 24, "", throwable)
                is UnknownHostException -> return NetCoreException(2, 23, "", throwable)
                is SocketException -> return NetCoreException(2, 25, "", throwable)
            }
            // Any other IOException, such as a plain IOException, becomes type 4, code 0.
            return NetCoreException(4, 0, "", throwable)
        }

        @JvmStatic
        fun isPlausibleTime(timeMs: Long): Boolean {
            // Both bounds are inclusive; zero, negative and larger values all return false.
            return timeMs in 1562816473000L..2524579200000L
        }

        @JvmStatic
        fun parseTimeInto(startIdx: Int, timeStr: String, calendar: Calendar): Boolean {
            try {
                val hour = timeStr.substring(startIdx, startIdx + 2).toInt()
                val minute = timeStr.substring(startIdx + 3, startIdx + 5).toInt()

                var second = 0
                // Seconds are read only when the string is long enough and a colon follows the
                // minutes, so "14:05" sets the seconds to 0.
                if (startIdx + 8 <= timeStr.length && timeStr[startIdx + 5] == ':') {
                    second = timeStr.substring(startIdx + 6, startIdx + 8).toInt()
                }

                // Hours 0 through 24 pass this check.
                if (hour < 0 || hour > 24) {
                    return false
                }
                if (minute < 0 || minute > 59) {
                    return false
                }
                if (second < 0 || second > 59) {
                    return false
                }

                // The fields are set only after all three values pass, so a rejected string leaves
                // the calendar untouched. A short string or a non-digit ends in the catch and
                // returns false.
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, second)
                return true
            } catch (e: Throwable) {
                return false
            }
        }

        @JvmStatic
        fun loadCaCerts(): HashMap<String, X509Certificate> {
            try {
                val casDir = NetCore.casDir
                val certFactory = CertificateFactory.getInstance("X.509")
                val lockedCertificates = HashMap<String, X509Certificate>()
                val pemFiles = casDir.listFiles(PemFileFilter(1))
                if (pemFiles != null && pemFiles.isNotEmpty()) {
                    for (certFile in pemFiles) {
                        // A file that can't be read or parsed is skipped
                        try {
                            val certificateX509 = FileInputStream(certFile).use { fileStream ->
                                certFactory.generateCertificate(fileStream) as X509Certificate
                            }
                            // The key is the file name with every ".pem" removed, so "root.pem" is
                            // stored as "root".
                            lockedCertificates[certFile.name.replace(".pem", "")] = certificateX509
                        } catch (e: Throwable) {
                        }
                    }
                }
                // A null or empty listing gives a new empty map. Otherwise the map can still be
                // empty if no file could be parsed.
                return if (pemFiles == null || pemFiles.isEmpty()) {
                    HashMap<String, X509Certificate>()
                } else lockedCertificates
            } catch (e2: Throwable) {
                throw e2
            }
        }

        @JvmStatic
        fun saveCaCerts(certificates: Map<String, X509Certificate>) {
            val logMessage = "saveLocalCaCerts: ${certificates.keys}"
            if (app.binding.ParcelDecoder.hasLogger()) {
                app.binding.ParcelDecoder.logWarning("NetCore", null, logMessage, null)
            }
            // Entries are removed from this copy, so the caller's map is never changed.
            val certsToSave = HashMap(certificates)
            val casDir = NetCore.casDir
            // A directory that can't be listed is treated as empty, so every certificate is
            // written.
            val existingFiles = casDir.listFiles(PemFileFilter(0)) ?: arrayOfNulls(0)
            for (existingFile in existingFiles) {
                val fileName = existingFile!!.name.replace(".pem", "")
                if (certificates.containsKey(fileName)) {
                    certsToSave.remove(fileName)
                } else if (!existingFile.delete()) {
                    val deleteError = "Can't delete old ca cert: $existingFile"
                    if (app.binding.ParcelDecoder.hasLogger()) {
                        app.binding.ParcelDecoder.logVerbose("NetCore", null, deleteError, null)
                    }
                }
            }
            if (certsToSave.isEmpty()) {
                return
            }
            val entries = certsToSave.entries
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                var outputStream: FileOutputStream? = null
                try {
                    // The certificate's encoded bytes are written as they are, with no text
                    // wrapping.
                    val encoded = entry.value.encoded
                    val outputFile = File(casDir, "${entry.key}.pem")
                    val parentDir = outputFile.parentFile!!
                    // If the directory or the file can't be created, this entry is skipped and the
                    // loop moves on to the next one.
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        continue
                    }
                    if (!outputFile.exists() && !outputFile.createNewFile()) {
                        continue
                    }
                    val stream = FileOutputStream(outputFile)
                    outputStream = stream
                    stream.write(encoded)
                } catch (e: Throwable) {
                    // A certificate that can't be written is left unsaved
                }
                // Runs for every entry, including after a failed write; the stream is still null
                // if it was never opened.
                app.binding.ParcelDecoder.closeQuietly(outputStream)
            }
        }

        @JvmStatic
        fun parseSizeSpec(sizeSpec: String?): NetDeviceHelper? {
            if (sizeSpec == null) {
                return null
            }
            val separatorIndex = sizeSpec.indexOf('*')
            if (separatorIndex == -1) {
                return null
            }
            try {
                sizeSpec.substring(0, separatorIndex).toInt()
                sizeSpec.substring(separatorIndex + 1).toInt()
                return NetDeviceHelper(19)
            } catch (e: NumberFormatException) {
                return null
            }
        }

        @JvmStatic
        fun stateToCode(state: String): Int {
            return when (state) {
                "logined" -> 5
                "loginByOther" -> 6
                "connect_error" -> 7
                "wait_network" -> 8
                "connecting" -> 4
                else -> 1
            }
        }

        @JvmStatic
        @Throws(IllegalAccessException::class)
        fun getCpuId(): String {
            if (Build.MODEL !in NetCore.knownDevices) {
                throw IllegalAccessException("Must use wifi mac!!!")
            }
            val cpuInfoContent = app.pkg2.AppUtils.readFileText("/proc/cpuinfo")
                ?: throw IllegalStateException("Can't read cpu id")
            var cpuId: String? = null
            val lines = cpuInfoContent.split("\n")
            var lineIndex = 0
            while (lineIndex < lines.size) {
                val line = lines[lineIndex]
                if (line.contains("Serial") && line.contains(":")) {
                    val parts = line.split(":")
                    // A Serial line with more than one colon leaves cpuId null, and the loop still
                    // stops, so the method throws below.
                    if (parts.size == 2) {
                        cpuId = parts[1].trim()
                    }
                    break
                }
                lineIndex++
            }
            if (cpuId == null) {
                throw IllegalStateException("Can't read cpu id")
            }
            // The middle field depends on the model text. For example, a model containing "3399"
            // with serial "abc123" gives "c_01_01_abc123", and a model matching neither substring
            // throws.
            val modelId = if (Build.MODEL.contains("3399")) {
                "01"
            } else if (Build.MODEL.contains("3328")) {
                "02"
            } else {
                throw IllegalArgumentException("Unknown cpu model")
            }
            return "c_01_${modelId}_$cpuId"
        }

        @JvmStatic
        fun parseInet4Address(ipStr: String): Inet4Address? {
            return try {
                // Returns null when parsing throws IllegalArgumentException, or when the result is
                // an address that isn't IPv4 and so fails the cast.
                NetworkHelper.parseIpv4(ipStr) as Inet4Address?
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: ClassCastException) {
                null
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun <T> parseJsonList(arr: JSONArray?, validator: (JSONObject) -> T): ArrayList<T> {
            return if (arr == null) {
                throw JSONException("".plus(" not found!"))
            } else {
                val resultList = ArrayList<T>()
                var i = 0
                val arrLength = arr.length()
                while (i < arrLength) {
                    val jsonObj = arr.optJSONObject(i)
                    if (jsonObj != null) {
                        val processed = validator(jsonObj)
                        resultList.add(processed)
                    }
                    i++
                }
                resultList.isEmpty()
                return resultList
            }
        }

        @JvmStatic
        fun readPragmaValue(helper: NetDeviceHelper?, db: SQLiteDatabase, pragmaName: String): Serializable? {
            val queryString = "PRAGMA $pragmaName;"
            val cursor = db.rawQuery(queryString, null)
            val value: Serializable? = if (cursor.moveToNext()) {
                when (cursor.getType(0)) {
                    Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(0)
                    Cursor.FIELD_TYPE_FLOAT -> cursor.getFloat(0)
                    Cursor.FIELD_TYPE_STRING -> cursor.getString(0)
                    Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(0)
                    else -> null
                }
            } else {
                ""
            }
            cursor.close()
            return value
        }

        @JvmStatic
        fun getMediaTypeByName(name: String): MediaType? {
            val mimeType = when {
                name.endsWith(".3gp") -> "video/3gpp"
                name.endsWith(".avi") -> "video/x-msvideo"
                name.endsWith(".bmp") -> "application/x-MS-bmp"
                name.endsWith(".doc") -> "application/msword"
                name.endsWith(".exe") -> "application/octet-stream"
                name.endsWith(".gif") -> "image/gif"
                name.endsWith(".gps") -> "application/x-gps"
                name.endsWith(".gtar") -> "application/x-gtar"
                name.endsWith(".gz") -> "application/x-gzip"
                name.endsWith(".htm") || name.endsWith(".html") -> "text/html"
                name.endsWith(".ico") -> "application/octet-stream"
                name.endsWith(".jar") -> "application/java-archive"
                name.endsWith(".jpeg") || name.endsWith(".jpg") -> "image/jpeg"
                name.endsWith(".mid") || name.endsWith(".midi") -> "audio/midi"
                name.endsWith(".mif") -> "application/x-mif"
                name.endsWith(".mov") -> "video/quicktime"
                name.endsWith(".mp3") -> "audio/x-mpeg"
                name.endsWith(".mp4") -> "video/mp4"
                name.endsWith(".mpe") || name.endsWith(".mpeg") -> "video/mpeg"
                name.endsWith(".pdf") -> "application/pdf"
                name.endsWith(".png") || name.endsWith(".pnz") -> "image/png"
                name.endsWith(".rar") -> "application/x-rar-compressed"
                name.endsWith(".rm") || name.endsWith(".rmvb") -> "audio/x-pn-realaudio"
                name.endsWith(".sis") -> "application/vnd.symbian.install"
                name.endsWith(".svg") -> "image/svg-xml"
                name.endsWith(".swf") || name.endsWith(".swfl") -> "application/x-shockwave-flash"
                name.endsWith(".tar") || name.endsWith(".taz") -> "application/x-tar"
                name.endsWith(".ttf") -> "application/octet-stream"
                name.endsWith(".txt") -> "text/plain"
                name.endsWith(".vcd") -> "application/x-cdlink"
                name.endsWith(".wav") -> "audio/x-wav"
                name.endsWith(".wma") -> "audio/x-ms-wma"
                name.endsWith(".wmv") -> "audio/x-ms-wmv"
                name.endsWith(".x-gzip") -> "application/x-gzip"
                name.endsWith(".xml") -> "text/xml"
                name.endsWith(".zip") -> "application/zip"
                else -> return null
            }
            return mimeType.toMediaType()
        }

        @JvmStatic
        fun parseDateInto(dateStr: String, calendar: Calendar): Boolean {
            return try {
                val year = dateStr.substring(0, 4).toInt()
                val month = dateStr.substring(5, 7).toInt()
                val day = dateStr.substring(8, 10).toInt()

                // Milliseconds are cleared even when validation below fails.
                calendar.set(Calendar.MILLISECOND, 0)

                if (month < 1 || month > 12) {
                    return false
                }

                // Moving to day 1 first makes getActualMaximum measure the target month. For a
                // non-leap year, month 02 gives a maximum of 28, so day 30 is rejected, although
                // the calendar has already been moved to the first of that month.
                calendar.set(year, month - 1, 1)
                val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

                if (day < 1 || day > maxDay) {
                    return false
                }

                calendar.set(year, month - 1, day)
                true
            } catch (e: Throwable) {
                false
            }
        }

        @JvmStatic
        fun getMediaTypeOfFile(file: File): MediaType? {
            // Only the file name is used; the file's contents and existence are not checked.
            return getMediaTypeByName(file.name)
        }
    }

    fun getDiskDid(): String? {
        // Once NetCore.globalTag is non-empty, it is returned without reading the disk. The lock is not
        // held while reading, so concurrent first callers may each compute and store the id.
        synchronized(this) {
            if (NetCore.globalTag.length > 0) {
                return NetCore.globalTag
            }
        }
        var model: String? = null
        // The NVMe model and serial are tried first. If either one is missing or empty, both
        // values come from sda instead.
        val nvmeModel = app.pkg2.AppUtils.readFileText("/sys/class/nvme/nvme0/model")
        if (nvmeModel != null) {
            model = nvmeModel.trim()
        }
        var serial: String? = null
        val nvmeSerial = app.pkg2.AppUtils.readFileText("/sys/class/nvme/nvme0/serial")
        if (nvmeSerial != null) {
            serial = nvmeSerial.trim()
        }
        if (model == null || model.isEmpty() || serial == null || serial.isEmpty()) {
            if (app.binding.ParcelDecoder.hasLogger()) {
                app.binding.ParcelDecoder.logWarning("NetCore", null, "NVMe drive not found, falling back to SATA/SCSI (sda).", null)
            }
            val sataModel = app.pkg2.AppUtils.readFileText("/sys/class/block/sda/device/model")
            if (sataModel != null) {
                val m = sataModel.trim()
                model = m
            } else {
                model = null
            }
            var serialBytes = app.pkg2.AppUtils.readFileBytes("/sys/class/block/sda/device/vpd_pg80")
            // The fallback needs a non-empty sda model and more than 4 bytes of VPD data.
            // Otherwise null is returned and nothing is cached, so the next call reads the disk
            // again.
            if (model != null && !model.isEmpty() && serialBytes != null && serialBytes.size > 4) {
                // The serial number follows the 4-byte VPD page header
                val rawSerial = String(serialBytes, 4, serialBytes.size - 4, Charsets.UTF_8)
                val s = rawSerial.trim()
                serial = s
            } else {
                return null
            }
        } else if (app.binding.ParcelDecoder.hasLogger()) {
            app.binding.ParcelDecoder.logWarning("NetCore", null, "Detected NVMe drive.", null)
        }
        val logMessage = "readDiskDid: model: $model, serial: $serial"
        if (app.binding.ParcelDecoder.hasLogger()) {
            app.binding.ParcelDecoder.logWarning("NetCore", null, logMessage, null)
        }
        // Both values are hashed with md5Hex, giving "d_<modelHash>_<serialHash>", and every "/"
        // and "+" is then stripped from the result.
        val modelHash = app.pkg2.AppUtils.md5Hex(model, false)
        val serialHash = app.pkg2.AppUtils.md5Hex(serial, false)
        val prefixedIdentifier = "d_${modelHash}_$serialHash"
        val firstPass = prefixedIdentifier.replace("/", "")
        val secondPass = firstPass.replace("+", "")
        synchronized(this) {
            // After this store, later calls return at the globalTag check without touching the
            // disk.
            NetCore.globalTag = secondPass
        }
        return secondPass
    }

    /**
     * Whatever the reflective block does, the finally step closes person.stream if it is set and
     * clears it, ignoring any error from close.
     */
    fun validateAndClose(person: Person) {
        try {
            try {
                val genericSuperclass = NetDeviceHelper::class.java.genericSuperclass
                val actualTypeArguments = (genericSuperclass as ParameterizedType).actualTypeArguments
                val clazz = actualTypeArguments[0] as Class<*>
                val clientInstance = clazz.newInstance()
                if (clientInstance != null) {
                    throw ClassCastException()
                }
            } catch (e: Exception) {
                // Any Exception from the type lookup, cast or instantiation is printed and
                // rethrown as an IOException that keeps it as the cause.
                val ioException = IOException(e.message, e)
                e.printStackTrace()
                throw ioException
            }
        } finally {
            try {
                val stream = person.stream
                if (stream != null) {
                    stream.close()
                    person.stream = null
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Returns false only for type 6, or for type 1 with any code other than 9. For example, type 1
     * with code 9 gives true, type 1 with code 3 gives false, and type 4 gives true.
     */
    override fun handleError(exception: NetCoreException): Boolean {
        val type = exception.type
        if (type == 1 && exception.code == 9) {
            return true
        }
        if (type != 1 && type != 6) {
            return true
        }
        return false
    }

    private fun reserved() {}

    private fun ignoreEvent(code: Int, payload: Serializable?) {}

    /**
     * Event and progress callbacks are accepted and ignored.
     */
    override fun onEvent(eventType: Int, arg: Int, extra: Int, flag: Boolean) {
    }

    override fun onProgress(current: Int, total: Int, extra: Int, state: Int) {
    }

    /**
     * Blocks the calling thread for 500 ms. It then reads lanIpReporter while holding the
     * ScreenManager lock and calls notifyPath after releasing it. If no reporter is set, nothing
     * happens, and a failing call is only logged.
     */
    override fun onMessage(reason: String) {
        SystemClock.sleep(500L)
        val screenManager = ScreenManager.instance
        val currentIpReporter = synchronized(screenManager) {
            screenManager.lanIpReporter
        }
        if (currentIpReporter != null) {
            try {
                currentIpReporter.notifyPath(reason)
            } catch (e: Throwable) {
                val logMessage = "reboot failed: $e"
                if (app.binding.ParcelDecoder.hasLogger()) {
                    app.binding.ParcelDecoder.logVerbose("App", null, logMessage, null)
                }
            }
        }
    }

    override fun isSupportedRecord(record: Packet?): Boolean {
        // A null record also fails this check, so it gives false. Only a FlagMessage whose flags
        // pass ColorTempTable.hasFlag with 2 is supported.
        if (record !is FlagMessage) {
            return false
        }
        return ColorTempTable.hasFlag(record.flags, 2)
    }

    override fun logInstallResult(code: Int, data: Serializable?) {
        // Mode 7 is the silent variant
        when (mode) {
            7 -> {
            }
            else -> {
                // Code 9 and any unlisted code log an empty name.
                val codeName = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6, 7 and 8 are logged as errors with data passed as the throwable. All
                // other codes are logged at debug level and data is ignored.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", codeName)
                } else {
                    Log.e("ProfileInstaller", codeName, data as Throwable?)
                }
            }
        }
    }

    override fun logNetcore(message: String) {
        // Every message goes into LogCache, whatever the logcat settings.
        LogCache.shared.log(Log.DEBUG, "netcore", message, null)
        // Echoing to logcat happens only on debuggable builds or when the "all" tag is loggable at
        // DEBUG. Each line is sent as a separate verbose entry.
        if (AppGlobals.isDebuggable() || Log.isLoggable("all", Log.DEBUG)) {
            val lines = message.split('\n')
            for (line in lines) {
                Log.v("netcore", line)
            }
        }
    }

    override fun logDiagnostic() {
        // Logs the diagnostic only when mode is not 7, the same rule logInstallResult uses.
        when (mode) {
            7 -> {
            }
            else -> {
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
            }
        }
    }

    /**
     * None of the five DeviceApi methods has its own logic; each one forwards to DeviceCommands
     * with this helper as the first argument.
     */
    override fun setup(context: Context?) {
        DeviceCommands.runSetup(this, context)
    }

    override fun system_screenCap(path: String?) {
        DeviceCommands.runScreenCap(this, path)
    }

    override fun system_shutDown() {
        DeviceCommands.runShutDown(this)
    }

    override fun system_startUp() {
        DeviceCommands.runStartUp(this)
    }

    override fun teardown() {
        DeviceCommands.runTeardown(this)
    }
}
