/*
 * An abstract kotlinx.serialization decoder that is also a download listener. Its primitive reads
 * throw unless a subclass overrides them, while structure, inline and element calls hand back this
 * decoder or forward to the plain reads. The companion holds static helpers that callers reach
 * under many names. A logging facade sends every level through emit, either to the installed
 * Logger2 or to logcat. A field-based Parcel format gives each field an int header with the id in
 * the low 16 bits and the size in the high 16 bits or in the next int. There are also singleton
 * accessors and small MD5, IPv4, descriptor, Room and coroutine utilities.
 */
package app.binding

import kotlin.coroutines.Continuation
import app.downloader.tasks.DownloadListener
import app.downloader.tasks.Request
import kotlinx.serialization.SerializationException
import app.errors.OverreadException
import app.im.ImManager
import app.netcore2.NetCoreManager
import app.netcore2.NtpManager
import app.netcore2.WifiMacFetcher
import dorsazo.client.KeyValueStore
import app.pkg2.Logger2
import app.sequence.MappingFunction
import android.os.Parcel
import app.runtime.AppGlobals
import java.io.InputStream
import android.os.Looper
import android.util.Log
import android.os.Parcelable
import android.os.Process
import android.os.SystemClock
import android.content.Context
import androidx.room.PooledConnection
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorsazo.server.report.UmengReporter
import descriptors.GeneratedSerialDescriptor
import descriptors.SerialDescriptorBuilder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.capturedKClass
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.Socket
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.reflect.KClass

/**
 * kind is fixed at construction and chooses behaviour in toString and hashCode, where only the
 * value 26 is treated differently here.
 */
abstract class ParcelDecoder(val kind: Int) : DownloadListener, Decoder,
    CompositeDecoder {
    /**
     * A no-op hook that subclasses may override.
     */
    open fun release() {}
    // The state, loop and drawable kinds built on this class have nothing to set up; kinds that
    // do override these. resetState reports whether a reset was possible.
    open fun initialize() {}
    open fun resetState(): Boolean = false
    // The drawable-transition kinds (app.drawable.state) start with apply, stop with stop, and
    // run backwards with uninstall when resetState says they can.
    open fun apply() {}
    open fun stop() {}
    open fun uninstall() {}
    /**
     * Always true, so decodeNullableSerializableElement always decodes a value and never returns
     * null through this mark.
     */
    override fun decodeNotNullMark(): Boolean {
        return true
    }

    /**
     * Reports false unless a subclass overrides it.
     */
    open fun isNullable(): Boolean {
        return false
    }

    // Kind 26 instances are identified by their simple class name.
    override fun toString(): String {
        return when (this.kind) {
            // Every kind-26 instance of one class prints the same text.
            26 -> this::class.simpleName!!
            else -> super.toString()
        }
    }

    override fun hashCode(): Int {
        return when (this.kind) {
            // All kind-26 instances of one class hash alike, because the hash comes from the class
            // name. equals is not overridden here, so two such instances still compare by
            // identity.
            26 -> this.toString().hashCode()
            else -> super.hashCode()
        }
    }

    /**
     * The download callbacks do nothing unless a subclass overrides them.
     */
    override fun onStart(request: Request?) {}

    override fun onProgress(request: Request?, downloadedBytes: Long, totalBytes: Long) {}

    /**
     * Declared as Nothing, so the decode methods that call it need no return value. A decoding
     * kind overrides the reads it supports.
     */
    fun throwUnsupported(): Nothing {
        // The message starts with the KClass text, for example "class app.x.Foo can't retrieve
        // untyped values".
        throw SerializationException(this::class.toString() + " can't retrieve untyped values")
    }

    /**
     * A new empty module is returned on each read, so no contextual or polymorphic serializers can
     * be looked up through this decoder.
     */
    override val serializersModule: SerializersModule
        get() = EmptySerializersModule()

    /**
     * Returns null without reading anything.
     */
    override fun decodeNull(): Nothing? = null

    /**
     * Serializers that ask for the next element index fail here unless a subclass supplies the
     * index logic.
     */
    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        throwUnsupported()
    }

    /**
     * Inline value classes are read by this same decoder, so their underlying value comes from the
     * same position.
     */
    override fun decodeInline(descriptor: SerialDescriptor): Decoder {
        return this
    }

    /**
     * Each plain read from here on throws through throwUnsupported. The element reads forward to
     * these plain reads, so overriding a plain read also covers its element form.
     */
    override fun decodeBoolean(): Boolean {
        throwUnsupported()
    }

    override fun decodeByte(): Byte {
        throwUnsupported()
    }

    override fun decodeShort(): Short {
        throwUnsupported()
    }

    override fun decodeInt(): Int {
        throwUnsupported()
    }

    override fun decodeLong(): Long {
        throwUnsupported()
    }

    override fun decodeFloat(): Float {
        throwUnsupported()
    }

    override fun decodeDouble(): Double {
        throwUnsupported()
    }

    override fun decodeChar(): Char {
        throwUnsupported()
    }

    override fun decodeString(): String {
        throwUnsupported()
    }

    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int {
        throwUnsupported()
    }

    /**
     * Nested structures share this one decoder and its position, and endStructure does nothing, so
     * no per-structure state is opened or closed.
     */
    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        return this
    }

    override fun endStructure(descriptor: SerialDescriptor) {
    }

    override fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T?,
    ): T {
        // previousValue is ignored, so each element is decoded afresh rather than merged into an
        // existing value.
        return decodeSerializableValue(deserializer)
    }

    override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?,
    ): T? {
        // decodeNotNullMark is true in this class, so this branch always decodes unless a subclass
        // changes the mark.
        return if (decodeNotNullMark()) decodeSerializableValue(deserializer) else null
    }

    /**
     * The element reads ignore the descriptor and index, so values come back purely in the order
     * the serializer asks for them.
     */
    override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean {
        return decodeBoolean()
    }

    override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte {
        return decodeByte()
    }

    override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char {
        return decodeChar()
    }

    override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short {
        return decodeShort()
    }

    override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int {
        return decodeInt()
    }

    override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long {
        return decodeLong()
    }

    override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float {
        return decodeFloat()
    }

    override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double {
        return decodeDouble()
    }

    override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String {
        return decodeString()
    }

    override fun decodeInlineElement(descriptor: SerialDescriptor, index: Int): Decoder {
        // Passes the element's own descriptor, but decodeInline returns this decoder regardless.
        return decodeInline(descriptor.getElementDescriptor(index))
    }

    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T {
        // The serializer drives decoding by calling back into the reads above with this decoder.
        return deserializer.deserialize(this@ParcelDecoder)
    }

    companion object {
        /**
         * The one shared logger slot, also exposed as printer. While it is null, emit writes to
         * logcat.
         */
        var logger: Logger2? = null

        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            // Each byte becomes exactly two lowercase hex digits, so the output is twice as long
            // as the input.
            val sb = StringBuilder()
            for (b in bytes) {
                // The mask undoes sign extension. Byte -1 gives 255 and "ff", and byte 10 gives
                // "a", which the next step pads to "0a".
                val hexString = Integer.toHexString(b.toInt() and 255)
                if (hexString.length == 1) {
                    sb.append('0')
                }
                sb.append(hexString)
            }
            return sb.toString()
        }

        @Throws(NoSuchAlgorithmException::class)
        @JvmStatic
        fun md5File(file: File): String? {
            // getInstance throws NoSuchAlgorithmException, which is declared and not caught. Only
            // IOException is turned into null.
            val instance = MessageDigest.getInstance("MD5")
            instance.reset()
            var fileInputStream: FileInputStream? = null
            return try {
                fileInputStream = FileInputStream(file.path)
                // Reads in 4096-byte chunks until read returns -1 at end of file. A 16-byte MD5
                // digest comes out as 32 hex characters.
                val buffer = ByteArray(4096)
                while (true) {
                    val read: Int = fileInputStream.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    instance.update(buffer, 0, read)
                }
                bytesToHex(instance.digest())
            } catch (unused: IOException) {
                null
            } finally {
                // Runs even when opening failed, in which case the stream is still null and
                // closeQuietly ignores it.
                closeQuietly(fileInputStream)
            }
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // Null is ignored and IOException from close is swallowed. Any other exception still
            // propagates.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (unused: IOException) {
                }
            }
        }

        @JvmStatic
        fun classifyAddress(address: Inet4Address): String {
            // address.address holds the four octets in order. Byte.toUInt sign-extends, so the
            // mask is needed: the byte -64 becomes 192.
            val octets = address.address
            val unsignedShort = octets[0].toUInt() and 255u
            val unsignedShort2 = octets[1].toUInt() and 255u
            val unsignedShort3 = octets[2].toUInt() and 255u
            return if (address.isAnyLocalAddress || unsignedShort == 0u) {
                "any"
            } else if (address.isLoopbackAddress || unsignedShort == 127u) {
                "loop"
            } else if (address.isLinkLocalAddress || unsignedShort == 169u && unsignedShort2 == 254u) {
                "link"
            } else if (address.isSiteLocalAddress) {
                "local"
            } else if (address.isMulticastAddress || 224u <= unsignedShort && unsignedShort < 240u) {
                "multi"
            } else if (unsignedShort == 100u && 64u <= unsignedShort2 && unsignedShort2 < 128u) {
                "shared"
            } else if (unsignedShort == 192u && unsignedShort2 == 0u && unsignedShort3 == 0u) {
                "reserved"
            } else if (unsignedShort == 192u && unsignedShort2 == 0u && unsignedShort3 == 2u) {
                "doc"
            } else if (unsignedShort == 192u && unsignedShort2 == 88u && unsignedShort3 == 99u) {
                "reserved"
            } else if (unsignedShort == 198u && 18u <= unsignedShort2 && unsignedShort2 < 20u) {
                "benchmark"
            } else if (unsignedShort == 198u && unsignedShort2 == 51u && unsignedShort3 == 100u) {
                "doc"
            } else if (unsignedShort == 203u && unsignedShort2 == 0u && unsignedShort3 == 113u) {
                "doc"
            } else if (unsignedShort >= 240u) {
                "reserved"
            } else {
                "public"
            }
        }

        @JvmStatic
        fun closeSocketQuietly(socket: Socket?) {
            // Same contract as closeQuietly: null is ignored and IOException from close is
            // swallowed.
            if (socket != null) {
                try {
                    socket.close()
                } catch (unused: IOException) {
                }
            }
        }

        @JvmStatic
        fun buildSimpleSerialDescriptor(
            serialName: String,
            kind: SerialKind,
            descriptors: Array<SerialDescriptor>,
        ): GeneratedSerialDescriptor {
            // Blank names and StructureKind.CLASS are rejected before any builder is created.
            if (serialName.isBlank()) {
                throw IllegalArgumentException("Blank serial names are prohibited")
            }
            if (kind == StructureKind.CLASS) {
                throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
            }
            // No builder action runs here, so the element count passed on is whatever a fresh
            // builder holds. The descriptors array is copied into a list and passed alongside it.
            val sb = SerialDescriptorBuilder(serialName)
            return GeneratedSerialDescriptor(
                serialName, kind, sb.elementNames.size, descriptors.toList(),
                sb,
            )
        }

        @JvmStatic
        fun buildSerialDescriptor(
            serialName: String,
            kind: SerialKind,
            descriptors: Array<SerialDescriptor>,
            builderAction: (SerialDescriptorBuilder) -> Unit,
        ): GeneratedSerialDescriptor {
            // Applies the same rejections as buildSimpleSerialDescriptor. A name made only of
            // spaces counts as blank.
            if (serialName.isBlank()) {
                throw IllegalArgumentException("Blank serial names are prohibited")
            }
            if (kind == StructureKind.CLASS) {
                throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
            }
            val sb = SerialDescriptorBuilder(serialName)
            // The action runs before elementNames.size is read, so every element the action adds
            // is counted in the descriptor.
            builderAction(sb)
            return GeneratedSerialDescriptor(
                serialName, kind, sb.elementNames.size, descriptors.toList(),
                sb,
            )
        }

        @JvmStatic
        fun unwrapClassDescriptor(serialDescriptor: SerialDescriptor): KClass<*>? {
            // Yields null when the descriptor carries no captured class.
            return serialDescriptor.capturedKClass
        }

        @JvmStatic
        fun <T : RoomDatabase> buildRoomDatabase(
            context: Context, klass: Class<T>,
            userVisibleTaskName: String?,
        ): RoomDatabase.Builder<T> {
            // Both null and blank names fail with IllegalArgumentException. require also throws
            // IllegalArgumentException, so the ":memory:" case fails the same way.
            if (userVisibleTaskName == null || userVisibleTaskName.isBlank()) {
                throw IllegalArgumentException(
                    "Cannot build a database with null or empty name."
                            + " If you are trying to create an in memory database, use Room"
                            + ".inMemoryDatabaseBuilder"
                )
            }
            require(userVisibleTaskName != ":memory:") {
                ("Cannot build a database with the special name ':memory:'."
                        + " If you are trying to create an in memory database,"
                        + " use Room.inMemoryDatabaseBuilder")
            }
            // Only a builder is returned; the caller still configures it and calls build.
            return Room.databaseBuilder(context, klass, userVisibleTaskName)
        }

        @JvmStatic
        suspend fun executeSuspend(
            database: PooledConnection,
            name: String,
        ) {
            // name is handed to usePrepared as the statement text, with MappingFunction(11) as the
            // block run on the prepared statement. The block's result is discarded, and this
            // suspends until usePrepared finishes.
            database.usePrepared(
                name,
                MappingFunction(
                    11
                )
            )
        }

        @JvmStatic
        fun getReportService(): UmengReporter {
            // This and the getters after it only read the holder each class exposes. Every alias
            // below therefore returns the same object as the getter it calls.
            return UmengReporter.lazyValue.value
        }

        @JvmStatic
        fun getConfig(): ImManager {
            return ImManager.instanceLazy.value
        }

        @JvmStatic
        fun getDeviceState(): NtpManager {
            return NtpManager.getInstance()
        }

        @JvmStatic
        fun getServiceRegistry(): WifiMacFetcher {
            return WifiMacFetcher.inst
        }

        @JvmStatic
        fun getStorageRegistry(): NetCoreManager {
            return NetCoreManager.getInstance()
        }

        // The same shared instances under the other names callers use.
        @JvmStatic
        fun getStorageRegistry2(): WifiMacFetcher = getServiceRegistry()

        @JvmStatic
        fun getNetCoreManager(): NetCoreManager = getStorageRegistry()

        @JvmStatic
        fun getDefault(): NetCoreManager = getStorageRegistry()

        @JvmStatic
        fun reporter(): UmengReporter = getReportService()

        @JvmStatic
        fun getUmengReporter(): UmengReporter = getReportService()

        /**
         * Goes straight to KeyValueStore.getKeyValueStore each time and keeps nothing here.
         */
        @JvmStatic
        fun settings(): KeyValueStore = KeyValueStore.getKeyValueStore()

        @JvmStatic
        fun getUserId(): Int {
            // Integer division of the process uid: uid 1010123 gives 10, and uid 10123 gives 0.
            return Process.myUid() / 100000
        }

        @JvmStatic
        fun hasLogger(): Boolean {
            // True once a Logger2 is set through logger or printer, and false again after either
            // is set to null.
            return logger != null
        }

        @JvmStatic
        fun logDebug(tag: String?, message: String?) {
            // No throwable and no arguments, so the message is logged unformatted at DEBUG.
            emit(Log.DEBUG, tag, null, message, null)
        }

        @JvmStatic
        fun logInfo(tag: String?, message: String?) {
            emit(Log.INFO, tag, null, message, null)
        }

        @JvmStatic
        fun logWarning(tag: String?, throwable: Throwable?, message: String, args: Any? = null) {
            // The message is formatted only when arguments are given, so a bare '%' in a built
            // message cannot throw. A fixed locale keeps number formatting stable.
            emit(Log.WARN, tag, throwable, message, args)
        }

        @JvmStatic
        fun logVerbose(tag: String?, throwable: Throwable?, message: String, args: Any? = null) {
            emit(Log.VERBOSE, tag, throwable, message, args)
        }

        @JvmStatic
        fun logError(tag: String?, throwable: Throwable?, message: String, args: Any? = null) {
            emit(Log.ERROR, tag, throwable, message, args)
        }

        // The logging facade as the callers name it: (tag, message) or (tag, throwable, message,
        // args). Output goes to the installed logger, or to logcat while none is installed.
        @JvmStatic
        fun isLogEnabled(): Boolean = true

        /**
         * Like isLogEnabled, these always report true; of the enabled checks shown, only
         * isDebugEnabled depends on state.
         */
        @JvmStatic
        fun isLoggable(): Boolean = true

        @JvmStatic
        fun ILoggerAccessible(): Boolean = true

        /** Task dumps (MarkTracker) are wanted only while a logger is installed. */
        @JvmStatic
        fun isDebugEnabled(): Boolean = hasLogger()

        /**
         * Formats a message only when there is something to format; otherwise the text passes
         * through unchanged.
         */
        @JvmStatic
        fun format(message: Any?, args: Any?): String {
            // A null message is logged as the text "null".
            val text = message?.toString() ?: "null"
            // An array, which includes the vararg from printf, is spread as the format arguments.
            // Any other single value is wrapped as the only argument.
            val list: Array<*> = when (args) {
                null -> return text
                is Array<*> -> args
                else -> arrayOf(args)
            }
            // With no arguments, or only null ones, the text is returned unformatted, so
            // format("%s", null) yields "%s" rather than "null".
            if (list.isEmpty() || list.all { it == null }) return text
            // A bad pattern never escapes. format("50%", 1) throws inside String.format and
            // returns "50%", while format("n=%d", 5) returns "n=5".
            return try {
                String.format(Locale.CHINA, text, *list)
            } catch (e: Exception) {
                text
            }
        }

        @JvmStatic
        fun emit(level: Int, tag: String?, throwable: Throwable?, message: Any?, args: Any?) {
            // Formatting happens before the output is chosen, so both logcat and the installed
            // logger receive the same text.
            val text = format(message, args)
            // The slot is read once into a local, so the null check and the calls below use the
            // same logger.
            val out = logger
            if (out == null) {
                // With no logger installed the tag falls back to "app". Log.println takes no
                // throwable, so its stack trace is appended after a newline.
                val t = tag ?: "app"
                if (throwable == null) Log.println(level, t, text)
                else Log.println(level, t, text + '\n' + Log.getStackTraceString(throwable))
                return
            }
            // Any level other than VERBOSE, DEBUG, INFO or WARN, such as ASSERT, goes to error.
            // With a logger installed, debug and info drop the throwable.
            when (level) {
                Log.VERBOSE -> out.verbose(tag, text, throwable)
                Log.DEBUG -> out.debug(tag, text)
                Log.INFO -> out.info(tag, text)
                Log.WARN -> out.warn(tag, text, throwable)
                else -> out.error(tag, text, throwable)
            }
        }

        /**
         * From here on the overloads only pick a level and pass through to emit. The name alone
         * does not fix the level: the four-argument log is DEBUG, while the two-argument log is
         * VERBOSE.
         */
        @JvmStatic
        fun logInfo(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.INFO, tag, throwable, message, args)

        @JvmStatic
        fun logVerbose(tag: String?, message: String?) = emit(Log.VERBOSE, tag, null, message, null)

        @JvmStatic
        fun logWarning(tag: String?, message: String?) = emit(Log.WARN, tag, null, message, null)

        @JvmStatic
        fun logError(tag: String?, message: String?) = emit(Log.ERROR, tag, null, message, null)

        @JvmStatic
        fun log(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.DEBUG, tag, throwable, message, args)

        @JvmStatic
        fun debug(tag: String?, message: Any?) = emit(Log.DEBUG, tag, null, message, null)

        @JvmStatic
        fun debug(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.DEBUG, tag, throwable, message, args)

        @JvmStatic
        fun verbose(tag: String?, message: Any?) = emit(Log.VERBOSE, tag, null, message, null)

        @JvmStatic
        fun verbose(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.VERBOSE, tag, throwable, message, args)

        @JvmStatic
        fun v(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.VERBOSE, tag, throwable, message, args)

        @JvmStatic
        fun onLogVerbose(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.VERBOSE, tag, throwable, message, args)

        @JvmStatic
        fun info(tag: String?, message: Any?) = emit(Log.INFO, tag, null, message, null)

        @JvmStatic
        fun info(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.INFO, tag, throwable, message, args)

        @JvmStatic
        fun logCriticalInfo(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.INFO, tag, throwable, message, args)

        @JvmStatic
        fun logReport(tag: String?, message: Any?) = emit(Log.INFO, tag, null, message, null)

        @JvmStatic
        fun ILoggerDebug(tag: String?, message: Any?) = emit(Log.DEBUG, tag, null, message, null)

        @JvmStatic
        fun warn(tag: String?, message: Any?) = emit(Log.WARN, tag, null, message, null)

        @JvmStatic
        fun warn(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.WARN, tag, throwable, message, args)

        @JvmStatic
        fun w(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.WARN, tag, throwable, message, args)

        @JvmStatic
        fun onLogWarning(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.WARN, tag, throwable, message, args)

        @JvmStatic
        fun logWarn(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.WARN, tag, throwable, message, args)

        @JvmStatic
        fun ILoggerWarning(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.WARN, tag, throwable, message, args)

        @JvmStatic
        fun error(tag: String?, message: Any?) = emit(Log.ERROR, tag, null, message, null)

        @JvmStatic
        fun error(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.ERROR, tag, throwable, message, args)

        @JvmStatic
        fun onLogError(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.ERROR, tag, throwable, message, args)

        /**
         * States 1 to 3 have names; anything else is reported with its number, so 0 gives
         * "unknow-0".
         */
        @JvmStatic
        fun stateName(state: Int): String {
            return when (state) {
                1 -> "stop"
                2 -> "starting"
                3 -> "started"
                else -> "unknow-$state"
            }
        }

        @JvmStatic
        fun readObjectHeader(parcel: Parcel): Int {
            // The size is read before the position is taken, so with a long-form header the
            // position already lies past the extra size int.
            val readInt: Int = parcel.readInt()
            val readFieldSize = readFieldSize(parcel, readInt)
            val dataPosition = parcel.dataPosition()
            // The low half must be 20293, the id that the one-argument beginObjectHeader writes.
            // Any other value fails with the header shown in hex.
            if (readInt and 0xffff != 20293) {
                throw OverreadException("Expected object header. Got 0x" + Integer.toHexString(readInt))
            }
            val end = readFieldSize + dataPosition
            // The first test rejects a negative size or an overflowing sum, and the second rejects
            // a size past the parcel's data. With size 12 read at position 8, end is 20, which
            // passes only if dataSize is at least 20. The returned end is the position the caller
            // reads fields up to.
            if (end >= dataPosition && end <= parcel.dataSize()) {
                return end
            }
            throw OverreadException("Size read is invalid start=$dataPosition end=$end")
        }

        // A header with 0xFFFF in its upper half keeps the size in the following int.
        @JvmStatic
        fun readFieldSize(parcel: Parcel, header: Int): Int {
            // The upper half is either the size or all ones. The header (8 shl 16) or 3 means id 3
            // with an 8-byte payload, while an upper half of all ones makes the size come from the
            // next int.
            return if (header and -65536 != -65536) {
                header ushr 16 and 0xffff
            } else {
                parcel.readInt()
            }
        }

        @JvmStatic
        fun checkFieldSize(parcel: Parcel, header: Int, size: Int) {
            // Used for fixed-width fields. The size is consumed, including any extra size int,
            // before the comparison, so on success the position is at the value.
            val readFieldSize = readFieldSize(parcel, header)
            if (readFieldSize != size) {
                val sb = StringBuilder()
                sb.append("Expected size ")
                sb.append(size)
                sb.append(" got ")
                sb.append(readFieldSize)
                sb.append(" (0x")
                sb.append(Integer.toHexString(readFieldSize))
                sb.append(")")
                throw OverreadException(sb.toString())
            }
        }

        @JvmStatic
        fun skipField(parcel: Parcel, header: Int) {
            // Advances past the payload without reading it, so fields with unknown ids can be
            // passed over.
            val readFieldSize = readFieldSize(parcel, header)
            parcel.setDataPosition(parcel.dataPosition() + readFieldSize)
        }

        @JvmStatic
        fun readBooleanField(parcel: Parcel, header: Int): Boolean {
            // The field must declare exactly 4 bytes, and any nonzero int reads as true.
            checkFieldSize(parcel, header, 4)
            return parcel.readInt() != 0
        }

        @JvmStatic
        fun readIntField(parcel: Parcel, header: Int): Int {
            checkFieldSize(parcel, header, 4)
            return parcel.readInt()
        }

        @JvmStatic
        fun readLongField(parcel: Parcel, header: Int): Long {
            checkFieldSize(parcel, header, 8)
            return parcel.readLong()
        }

        @JvmStatic
        fun readByteArrayField(parcel: Parcel, header: Int): ByteArray? {
            // A size of 0, as written by the writeNull variants, gives null and leaves the
            // position where it is. Otherwise the position is set to the field's start plus its
            // size after the read, whatever the read itself consumed, so the next header is found
            // even if the payload has trailing bytes.
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            val createByteArray = parcel.createByteArray()
            parcel.setDataPosition(dataPosition + readFieldSize)
            return createByteArray
        }

        @JvmStatic
        fun readStringField(parcel: Parcel, header: Int): String? {
            // Same pattern as readByteArrayField: size 0 gives null, and the position is realigned
            // to the field end after readString.
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            val readString = parcel.readString()
            parcel.setDataPosition(dataPosition + readFieldSize)
            return readString
        }

        @JvmStatic
        fun readIntArrayField(parcel: Parcel, header: Int): IntArray? {
            // Same pattern: size 0 gives null, and the position is realigned to the field end
            // after the array is read.
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            val createIntArray = parcel.createIntArray()
            parcel.setDataPosition(dataPosition + readFieldSize)
            return createIntArray
        }

        @JvmStatic
        fun readLongArrayField(parcel: Parcel, header: Int): LongArray? {
            // Same pattern: size 0 gives null, and the position is realigned to the field end
            // after the array is read.
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            val createLongArray = parcel.createLongArray()
            parcel.setDataPosition(dataPosition + readFieldSize)
            return createLongArray
        }

        @JvmStatic
        fun readStringArrayField(parcel: Parcel, header: Int): Array<String>? {
            // Same pattern: size 0 gives null, and the position is realigned to the field end
            // after the array is read.
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            val createStringArray = parcel.createStringArray()
            parcel.setDataPosition(dataPosition + readFieldSize)
            return createStringArray
        }

        @JvmStatic
        fun readStringListField(parcel: Parcel, header: Int): ArrayList<String?>? {
            // Same pattern: size 0 gives null, and the position is realigned to the field end
            // after the list is read.
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            val createStringArrayList = parcel.createStringArrayList()
            parcel.setDataPosition(dataPosition + readFieldSize)
            return createStringArrayList
        }

        @JvmStatic
        fun <T : Parcelable?> readTypedListField(
            parcel: Parcel,
            header: Int,
            creator: Parcelable.Creator<T>,
        ): ArrayList<T>? {
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            // createTypedArrayList reads a count and then a per-element int that is nonzero for
            // present items. writeParcelableList stores each payload's byte count there, so any
            // nonzero value counts as present.
            val createTypedArrayList = parcel.createTypedArrayList(creator)
            parcel.setDataPosition(dataPosition + readFieldSize)
            return createTypedArrayList
        }

        @JvmStatic
        fun <T : Parcelable?> readParcelableField(
            parcel: Parcel,
            header: Int,
            creator: Parcelable.Creator<T>,
        ): T? {
            val readFieldSize = readFieldSize(parcel, header)
            val dataPosition = parcel.dataPosition()
            if (readFieldSize == 0) {
                return null
            }
            // The creator reads the payload straight away with no presence int, matching
            // writeParcelableField, which writes writeToParcel output directly.
            val t = creator.createFromParcel(parcel)
            parcel.setDataPosition(dataPosition + readFieldSize)
            return t
        }

        @JvmStatic
        fun beginObjectHeader(parcel: Parcel, id: Int): Int {
            // Setting the upper half to all ones forces the long form whatever the payload size.
            // The zero written next is a placeholder for the size.
            parcel.writeInt(id or -0x10000)
            parcel.writeInt(0)
            // The returned position is the payload start, and it must be passed to endObjectHeader
            // once the whole payload is written.
            return parcel.dataPosition()
        }

        @JvmStatic
        fun endObjectHeader(parcel: Parcel, start: Int) {
            val dataPosition = parcel.dataPosition()
            // start - 4 is the placeholder written by beginObjectHeader. With start 8 and the
            // payload ending at 28, the int at 4 becomes 20 and the position returns to 28.
            parcel.setDataPosition(start - 4)
            parcel.writeInt(dataPosition - start)
            parcel.setDataPosition(dataPosition)
        }

        // Sizes of 0xFFFF or more go into a separate int after the header.
        @JvmStatic
        fun writeHeader(parcel: Parcel, id: Int, size: Int) {
            // An upper half of all ones marks the long form, so 65535 itself cannot be stored in
            // the short form. A size of 8 with id 3 becomes the single int (8 shl 16) or 3.
            if (size >= 65535) {
                parcel.writeInt(id or -0x10000)
                parcel.writeInt(size)
                return
            }
            parcel.writeInt(id or (size shl 16))
        }

        @JvmStatic
        fun writeByteArrayField(parcel: Parcel, id: Int, bytes: ByteArray?) {
            // A null value writes nothing, so the field is simply absent and readers never see its
            // id. The same holds for each field writer below.
            if (bytes == null) {
                return
            }
            // The payload sits between begin and end, so the size patched by endObjectHeader
            // covers exactly writeByteArray's output.
            val beginObjectHeader = beginObjectHeader(parcel, id)
            parcel.writeByteArray(bytes)
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun writeStringField(parcel: Parcel, id: Int, str: String?) {
            if (str == null) {
                return
            }
            // Wrapped like the byte array: the recorded size covers only writeString's output.
            val beginObjectHeader = beginObjectHeader(parcel, id)
            parcel.writeString(str)
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun writeIntArrayField(parcel: Parcel, id: Int, ints: IntArray?) {
            if (ints == null) {
                return
            }
            // Wrapped the same way; the recorded size covers only writeIntArray's output.
            val beginObjectHeader = beginObjectHeader(parcel, id)
            parcel.writeIntArray(ints)
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun writeLongArrayField(parcel: Parcel, id: Int, longs: LongArray?) {
            if (longs == null) {
                return
            }
            // Wrapped the same way; the recorded size covers only writeLongArray's output.
            val beginObjectHeader = beginObjectHeader(parcel, id)
            parcel.writeLongArray(longs)
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun writeStringArrayField(parcel: Parcel, id: Int, strArr: Array<String>?) {
            if (strArr == null) {
                return
            }
            // Wrapped the same way; the recorded size covers only writeStringArray's output.
            val beginObjectHeader = beginObjectHeader(parcel, id)
            parcel.writeStringArray(strArr)
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun writeParcelableField(
            parcel: Parcel,
            id: Int,
            parcelable: Parcelable?,
            flags: Int,
        ) {
            if (parcelable == null) {
                return
            }
            val beginObjectHeader = beginObjectHeader(parcel, id)
            // The payload has no presence int, since the null case already returned, and it is
            // read back by readParcelableField.
            parcelable.writeToParcel(parcel, flags)
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun writeParcelableList(
            parcel: Parcel,
            id: Int,
            list: List<Parcelable?>?,
            flags: Int,
        ) {
            if (list == null) {
                return
            }
            val beginObjectHeader = beginObjectHeader(parcel, id)
            val size = list.size
            // The element count comes first, then one int per element, followed by the payload
            // when the element is present.
            parcel.writeInt(size)
            for (index in 0 until size) {
                val parcelable = list[index]
                if (parcelable == null) {
                    // A null element is just the int 0.
                    parcel.writeInt(0)
                } else {
                    val dataPosition = parcel.dataPosition()
                    // This 1 is a placeholder that gets overwritten below.
                    parcel.writeInt(1)
                    val dataPosition2 = parcel.dataPosition()
                    parcelable.writeToParcel(parcel, flags)
                    val dataPosition3 = parcel.dataPosition()
                    // The position goes back to the placeholder, which is replaced by the
                    // payload's byte count. An element writing 12 bytes leaves 12 there, then the
                    // position returns to the payload's end.
                    parcel.setDataPosition(dataPosition)
                    parcel.writeInt(dataPosition3 - dataPosition2)
                    parcel.setDataPosition(dataPosition3)
                }
            }
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun writeStringMap(parcel: Parcel, id: Int, map: Map<*, *>?) {
            if (map == null) {
                return
            }
            val beginObjectHeader = beginObjectHeader(parcel, id)
            // The pair count comes first, then each key and value as strings in the map's
            // iteration order.
            parcel.writeInt(map.size)
            for (entry in map.entries) {
                // Keys and values are cast to String?, so a map holding any other type throws
                // ClassCastException partway through the field.
                parcel.writeString(entry.key as String?)
                parcel.writeString(entry.value as String?)
            }
            endObjectHeader(parcel, beginObjectHeader)
        }

        @JvmStatic
        fun formatTimestamp(timestamp: Long, calendar: Calendar): String {
            // timestamp is on the elapsedRealtime clock. Its age is subtracted from the wall
            // clock: with elapsed time now at 10000 ms and a timestamp of 4000, the result is the
            // current time minus 6000 ms.
            val now: Long = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - timestamp)
            calendar.setTimeInMillis(now)
            // Uses the calendar's own time zone. Calendar months start at 0, hence the +1, and
            // every part is zero-padded to the widths in the pattern.
            return String.format(
                Locale.CHINA,
                "%04d/%02d/%02d-%02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(
                    Calendar.MONTH
                ) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(
                    Calendar.MINUTE
                ),
                calendar.get(Calendar.SECOND),
            )
        }

        @JvmStatic
        fun writeParcelableCopy(parcel: Parcel, parcelable: Parcelable?) {
            // Writes an int 0 for null, or an int 1 followed by the payload with flags 0. Unlike
            // the field writers, it writes no field header.
            if (parcelable == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcelable.writeToParcel(parcel, 0)
            }
        }

        @JvmStatic
        fun writeNullableParcelable(parcel: Parcel, parcelable: Parcelable?) {
            // Produces the same layout as writeParcelableCopy.
            if (parcelable == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcelable.writeToParcel(parcel, 0)
            }
        }

        @JvmStatic
        fun <T> listSerializer(elementSerializer: KSerializer<T>): KSerializer<List<T>> {
            // Wraps the element serializer in kotlinx's ListSerializer.
            return ListSerializer(elementSerializer)
        }

        @JvmStatic
        fun startCoroutineSafely(suspendBlock: Function2<*, *, *>, completion: Continuation<Any?>, destination: Continuation<Any?>) {
            // The block is cast to a suspend function whose receiver is destination, with
            // completion as its completion. intercepted lets the start go through completion's
            // context dispatcher.
            try {
                @Suppress("UNCHECKED_CAST")
                val job = (suspendBlock as suspend Continuation<Any?>.() -> Any?)
                    .createCoroutineUnintercepted(destination, completion).intercepted()
                // Resuming with Unit starts the block. Its eventual result or failure goes to
                // completion.
                job.resumeWith(Result.success(Unit))
            } catch (exception: Throwable) {
                // A throw while creating or starting is reported to destination as a failure and
                // is also rethrown to the caller.
                destination.resumeWith(Result.failure(exception))
                throw exception
            }
        }

        // Other names the facade is called by (H2): log.Logger, app.log.Logger, util.Logs,
        // app.binding.Logs, util.Utils, app.common.Utils, app.util.Tools, app.tools.Tools,
        // app.common.LogUtil, logging.DebugLog, ... are imported as aliases of this class.
        @JvmStatic
        fun isEnabled(): Boolean = isLogEnabled()

        /**
         * Follows isDebugEnabled, so it is true only while a logger is installed. isEnabled and
         * logEnabled are always true.
         */
        @JvmStatic
        fun isDebug(): Boolean = isDebugEnabled()

        @JvmStatic
        fun logEnabled(): Boolean = isLogEnabled()

        /** The installed log printer (the same slot as logger). */
        var printer: Logger2?
            get() = logger
            set(value) {
                // Writes the same slot as logger; setting null sends emit back to logcat.
                logger = value
            }

        /**
         * Logs at VERBOSE, unlike the four-argument log, which logs at DEBUG.
         */
        @JvmStatic
        fun log(tag: String?, message: Any?) = emit(Log.VERBOSE, tag, null, message, null)

        @JvmStatic
        fun logDebug(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.DEBUG, tag, throwable, message, args)

        @JvmStatic
        fun d(tag: String?, message: Any?) = emit(Log.DEBUG, tag, null, message, null)

        @JvmStatic
        fun i(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.INFO, tag, throwable, message, args)

        @JvmStatic
        fun e(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.ERROR, tag, throwable, message, args)

        @JvmStatic
        fun logD(tag: String?, message: Any?) = emit(Log.DEBUG, tag, null, message, null)

        @JvmStatic
        fun logD(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.DEBUG, tag, throwable, message, args)

        @JvmStatic
        fun logI(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.INFO, tag, throwable, message, args)

        @JvmStatic
        fun logW(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.WARN, tag, throwable, message, args)

        @JvmStatic
        fun logE(tag: String?, throwable: Throwable?, message: Any?, args: Any?) = emit(Log.ERROR, tag, throwable, message, args)

        @JvmStatic
        fun note(tag: String?, message: Any?) = emit(Log.INFO, tag, null, message, null)

        /** Formats message with all the given arguments (callers pass two or more). */
        @JvmStatic
        fun printf(tag: String?, throwable: Throwable?, message: String, vararg args: Any?) = emit(Log.WARN, tag, throwable, message, args)

        /** The message is built only when logging is on. */
        @JvmStatic
        fun verbose(tag: String?, message: () -> Any?) {
            // isLogEnabled is always true, so the lambda always runs. Each lambda overload passes
            // null arguments, so its result is logged unformatted.
            if (isLogEnabled()) emit(Log.VERBOSE, tag, null, message(), null)
        }

        @JvmStatic
        fun verbose(tag: String?, throwable: Throwable?, message: () -> Any?) {
            if (isLogEnabled()) emit(Log.VERBOSE, tag, throwable, message(), null)
        }

        @JvmStatic
        fun warning(tag: String?, message: () -> Any?) {
            if (isLogEnabled()) emit(Log.WARN, tag, null, message(), null)
        }

        @JvmStatic
        fun warning(tag: String?, throwable: Throwable?, message: () -> Any?) {
            if (isLogEnabled()) emit(Log.WARN, tag, throwable, message(), null)
        }

        /**
         * These aliases add nothing: they return exactly what md5File and getUserId return.
         */
        @JvmStatic
        fun fileMd5(file: File): String? = md5File(file)

        @JvmStatic
        fun currentUserId(): Int = getUserId()

        @JvmStatic
        fun myUserId(): Int = getUserId()

        /**
         * These two delegate to AppGlobals and keep nothing here.
         */
        @JvmStatic
        fun processName(): String = AppGlobals.getProcessName()

        @JvmStatic
        fun appContext(): Context = AppGlobals.getAppContext()

        /** Reads the whole stream as UTF-8 text; the caller closes it. */
        @JvmStatic
        fun readText(input: InputStream): String? = input.bufferedReader(Charsets.UTF_8).readText()

        /** Throws unless called on the main thread. */
        @JvmStatic
        fun checkThread() {
            // A thread without a Looper has a null myLooper, which also differs from the main
            // looper and so throws. The message names the calling thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw IllegalStateException("Must be called on the main thread, not " + Thread.currentThread().name)
            }
        }

        @JvmStatic
        fun reportService(): UmengReporter = getReportService()

        @JvmStatic
        fun umengReporter(): UmengReporter = getReportService()

        @JvmStatic
        fun imManager(): ImManager = getConfig()

        @JvmStatic
        fun ntpManager(): NtpManager = getDeviceState()

        @JvmStatic
        fun deviceManager(): NetCoreManager = getStorageRegistry()

        /**
         * These aliases share begin and end's contract: the value beginSection returns must be
         * passed to endSection after the payload.
         */
        @JvmStatic
        fun beginSection(parcel: Parcel, id: Int): Int = beginObjectHeader(parcel, id)

        @JvmStatic
        fun endSection(parcel: Parcel, start: Int) = endObjectHeader(parcel, start)

        @JvmStatic
        fun writeString(parcel: Parcel, id: Int, str: String?) = writeStringField(parcel, id, str)

        /** A null list writes an empty field when writeNull is set, else nothing. */
        @JvmStatic
        fun writeTypedList(parcel: Parcel, id: Int, list: List<Parcelable?>?, writeNull: Boolean) {
            // A null list with writeNull set writes a short header of size 0, which the read
            // helpers return as null. Without writeNull the field is absent.
            if (list == null) {
                if (writeNull) writeHeader(parcel, id, 0)
                return
            }
            // Non-null lists are written with flags 0.
            writeParcelableList(parcel, id, list, 0)
        }

        // The SafeParcel writer as its callers name it (ParcelWriter, SafeParcelWriter, ...).
        @JvmStatic
        fun beginObjectHeader(parcel: Parcel): Int = beginObjectHeader(parcel, 20293)

        /**
         * The one-argument beginObjectHeader writes 20293 as the id, the value readObjectHeader
         * requires. The aliases here pass any id through unchanged.
         */
        @JvmStatic
        fun beginHeader(parcel: Parcel, id: Int): Int = beginObjectHeader(parcel, id)

        @JvmStatic
        fun beginObject(parcel: Parcel, id: Int): Int = beginObjectHeader(parcel, id)

        @JvmStatic
        fun finishHeader(parcel: Parcel, start: Int) = endObjectHeader(parcel, start)

        @JvmStatic
        fun finishObject(parcel: Parcel, start: Int) = endObjectHeader(parcel, start)

        @JvmStatic
        fun finishObjectHeader(parcel: Parcel, start: Int) = endObjectHeader(parcel, start)

        @JvmStatic
        fun end(parcel: Parcel, start: Int) = endObjectHeader(parcel, start)

        /** A field header for a fixed-size value (4 or 8 bytes) that the caller writes next. */
        @JvmStatic
        fun writeFieldHeader(parcel: Parcel, id: Int, size: Int) = writeHeader(parcel, id, size)

        /**
         * Despite the names, these write only a header declaring size bytes. The caller writes the
         * value next, and readIntField or readLongField then check the size.
         */
        @JvmStatic
        fun writeCompactInt(parcel: Parcel, id: Int, size: Int) = writeHeader(parcel, id, size)

        @JvmStatic
        fun writeCompactInt32(parcel: Parcel, id: Int, size: Int) = writeHeader(parcel, id, size)

        @JvmStatic
        fun writeUInt32Field(parcel: Parcel, id: Int, size: Int) = writeHeader(parcel, id, size)

        @JvmStatic
        fun writeBoolean(parcel: Parcel, id: Int, value: Boolean) {
            // A 4-byte header followed by 1 or 0, which is exactly what readBooleanField checks
            // and reads.
            writeHeader(parcel, id, 4)
            parcel.writeInt(if (value) 1 else 0)
        }

        /** A null string writes an empty field when writeNull is set, else nothing. */
        @JvmStatic
        fun writeString(parcel: Parcel, id: Int, str: String?, writeNull: Boolean) {
            // Null with writeNull set writes a short header of size 0, which readStringField
            // returns as null. An empty string is still written as a real field.
            if (str == null) {
                if (writeNull) writeHeader(parcel, id, 0)
                return
            }
            writeStringField(parcel, id, str)
        }

        @JvmStatic
        fun writeParcelable(parcel: Parcel, id: Int, parcelable: Parcelable?, flags: Int) = writeParcelableField(parcel, id, parcelable, flags)

        /**
         * Overloads are chosen by the last argument's type. An Int passes flags through, while a
         * Boolean selects the writeNull overload, which always uses flags 0.
         */
        @JvmStatic
        fun writeTypedList(parcel: Parcel, id: Int, list: List<Parcelable?>?, flags: Int) = writeParcelableList(parcel, id, list, flags)
    }
}
