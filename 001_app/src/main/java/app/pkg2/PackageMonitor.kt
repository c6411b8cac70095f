/*
 * Serves two separate roles chosen by the constructor. The ByteArray constructor wraps a binary
 * AndroidManifest in a little-endian buffer. readManifestInfo then walks its chunks, loading
 * string offsets into extra and stringPoolOffset so getString can resolve references, and returns
 * the package name, version code and version name from the manifest element. The Context
 * constructor creates the listener list and a SystemEventReceiver, and addListener calls
 * updateReceiver to register that receiver for package broadcasts. Fields of the other role stay
 * uninitialized, so calling a method of the wrong role throws.
 */
package app.pkg2

import android.content.Context
import android.content.IntentFilter
import app.ipc.SystemEventReceiver
import app.util.StringFormat as Iterations
import app.openapi.ApkLiteInfo
import app.packages.PackageChangeListener
import ashy.earl.common.util.ListenerList
import java.nio.ByteBuffer
import java.nio.ByteOrder

// ============================================================
// PackageMonitor - 包监听器
// ============================================================
// Built from a context it watches package broadcasts; built from a byte array
// it reads package information out of a binary AndroidManifest.
class PackageMonitor {
    // Binary XML parsing state
    lateinit var source: ByteArray
    /**
     * Holds the shared cursor; readManifestInfo and readUnsignedShort both advance it with every
     * read.
     */
    lateinit var data: ByteBuffer
    /**
     * String offsets relative to stringPoolOffset, indexed by string reference; this stays empty
     * until a string pool chunk is read, so getString returns null before then.
     */
    lateinit var extra: IntArray
    /**
     * Absolute position in source of the string data: the pool chunk start plus the chunk's
     * strings-start field.
     */
    var stringPoolOffset = 0
    var isUtf8 = false

    // Package broadcast monitoring state
    lateinit var context: Context
    lateinit var listeners: ListenerList<PackageChangeListener>
    lateinit var receiver: SystemEventReceiver
    var eventMask = 0
    /**
     * Lets updateReceiver call unregisterReceiver only while the receiver is actually registered.
     */
    var registered = false

    constructor(source: ByteArray) {
        this.source = source
        this.data = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN)
        this.extra = IntArray(0)
    }

    constructor(context: Context) {
        this.registered = false
        this.listeners = ListenerList()
        this.receiver = SystemEventReceiver(5, this)
        this.context = context
    }

    /**
     * The first listener sets the mask to 125; later additions leave it unchanged, so they do not
     * touch the registration.
     */
    fun addListener(listener: PackageChangeListener) {
        listeners.add(listener)
        updateReceiver()
    }

    // Reads a UTF-8 string pool length: one byte, or two when the high bit is set.
    // Returns the value and the number of bytes it took, or (-1, 0) past the end.
    fun readEncodedInt(offset: Int): Pair<Int, Int> {
        if (offset >= this.source.size) {
            return Pair(-1, 0)
        }
        val b = this.source[offset]
        val value = b.toInt() and 0xFF
        // Two-byte example: bytes 0x81 0x02 give (0x01 shl 8) or 0x02 = 258 with size 2, while a
        // single byte 0x05 gives (5, 1).
        return if (b.toInt() and 0x80 != 0) {
            if (offset + 1 >= this.source.size) {
                return Pair(-1, 0)
            }
            val v = (b.toInt() and 0x7F) shl 8 or (this.source[offset + 1].toInt() and 0xFF)
            Pair(v, 2)
        } else {
            Pair(value, 1)
        }
    }

    fun getString(stringIndex: Int): String? {
        // Returns null for any index outside extra, or any offset or length that would run past
        // source.
        if (stringIndex < 0 || stringIndex >= this.extra.size) {
            return null
        }
        val offset = this.stringPoolOffset + this.extra[stringIndex]
        if (offset < 0 || offset >= this.source.size) {
            return null
        }

        if (this.isUtf8) {
            var currentOffset = offset
            // Two encoded lengths precede UTF-8 data; the first is skipped, and the second bounds
            // the decode as a byte count.
            val (u8Len, u8LenSize) = this.readEncodedInt(currentOffset)
            if (u8Len < 0) return null
            currentOffset += u8LenSize

            val (byteLen, byteLenSize) = this.readEncodedInt(currentOffset)
            if (byteLen < 0) return null
            currentOffset += byteLenSize

            if (currentOffset + byteLen > this.source.size) return null
            return String(this.source, currentOffset, byteLen, Charsets.UTF_8)
        } else {
            if (offset + 1 >= this.source.size) return null
            // A 16-bit little-endian count of two-byte units comes first; with the high bit set,
            // the next two bytes become the low half, e.g. 0x8001 then 0x0002 gives (1 shl 16) or
            // 2 = 65538 units.
            var v = this.source[offset].toInt() and 0xFF or ((this.source[offset + 1].toInt() and 0xFF) shl 8)
            var currentOffset: Int
            if (v and 0x8000 != 0) {
                if (offset + 3 >= this.source.size) return null
                v = (v and 0x7FFF) shl 16 or (this.source[offset + 2].toInt() and 0xFF) or ((this.source[offset + 3].toInt() and 0xFF) shl 8)
                currentOffset = offset + 4
            } else {
                currentOffset = offset + 2
            }
            if (v < 0) return null
            val byteLen = v * 2
            // The check uses Long so that doubling a huge count cannot overflow and slip past the
            // bound.
            if (currentOffset.toLong() + v * 2L > this.source.size) return null
            return String(this.source, currentOffset, byteLen, Charsets.UTF_16LE)
        }
    }

    // Walks the XML chunks: type 1 is the string pool, type 258 a start element.
    fun readManifestInfo(): ApkLiteInfo? {
        // The outer header must be chunk type 3 with a positive size; that size bounds the loop,
        // and each chunk end is also checked against source.
        if (data.remaining() < 8) return null
        val type = readUnsignedShort()
        readUnsignedShort()
        val size = data.int
        if (type != 3 || size <= 0) return null

        while (data.position() < size) {
            if (data.position() >= source.size) return null
            // chunkStart anchors the chunk end and the string data offset; every branch moves to
            // chunkEnd afterwards, so unknown or partly read chunks are skipped whole.
            val chunkStart = data.position()
            if (data.remaining() < 8) return null

            val chunkType = readUnsignedShort()
            readUnsignedShort()
            val chunkSize = data.int
            // A size below 8 would not move the cursor past the header, so the walk stops with
            // null instead of looping.
            if (chunkSize < 8) return null
            val chunkEnd = chunkStart + chunkSize
            if (chunkEnd > source.size) return null

            when (chunkType) {
                1 -> {
                    if (data.remaining() < 20) {
                        data.position(chunkEnd)
                        continue
                    }
                    // Reads the string count, an unnamed int, flags, the strings-start offset and
                    // another unnamed int; flag bit 256 marks UTF-8 strings.
                    val aCount = data.int
                    data.int
                    val flags = data.int
                    val aStart = data.int
                    data.int

                    isUtf8 = flags and 256 != 0

                    // The count must fit in the rest of the chunk as 4-byte offsets; e.g. 40 bytes
                    // left allows at most 10, which keeps the allocation bounded.
                    if (aCount < 0 || aCount > (chunkEnd - data.position()) / 4) return null
                    val offsets = IntArray(aCount)
                    for (i in offsets.indices) {
                        if (data.remaining() < 4) break
                        offsets[i] = data.int
                    }
                    extra = offsets
                    stringPoolOffset = chunkStart + aStart
                    data.position(chunkEnd)
                }

                258 -> {
                    if (data.remaining() < 28) {
                        data.position(chunkEnd)
                        continue
                    }
                    data.int; data.int; data.int
                    val elementNameRef = data.int
                    val attributeStart = readUnsignedShort()
                    val attributeSize = readUnsignedShort()
                    val attributeCount = readUnsignedShort()

                    readUnsignedShort()
                    readUnsignedShort()
                    readUnsignedShort()

                    // attributeStart is measured from 20 bytes before the cursor, which is the
                    // third skipped int. The cursor only moves forward to it, never back.
                    val attributeStartOffset = data.position() - 20 + attributeStart
                    if (data.position() < attributeStartOffset) {
                        data.position(attributeStartOffset)
                    }

                    val elementName = getString(elementNameRef)
                    var packageName: String? = null
                    var versionName: String? = null
                    var versionCode: Long? = null

                    // Each attribute is read as 20 bytes: an unused int, the name index, the
                    // raw-value index, an unused short and byte, the value type and the value. Any
                    // extra bytes given by attributeSize are skipped.
                    for (i in 0 until attributeCount) {
                        if (data.remaining() < 20) break
                        data.int
                        val nameRef = data.int
                        val rawValueRef = data.int
                        readUnsignedShort()
                        data.get()
                        val dataType = data.get().toInt() and 0xFF
                        val data2 = data.int

                        if (elementName == "manifest") {
                            // Only attributes of the manifest element are kept. A raw string index
                            // wins; otherwise type 3 means the value is itself a string index.
                            // versionCode accepts types 16 and 17 and is widened as unsigned, e.g.
                            // -1 becomes 4294967295.
                            when (getString(nameRef)) {
                                "package" -> packageName = if (rawValueRef != -1) getString(rawValueRef)
                                else if (dataType == 3) getString(data2) else null

                                "versionCode" -> if ((dataType == 16 || dataType == 17)) versionCode = data2.toLong() and 0xFFFFFFFFL

                                "versionName" -> versionName = if (rawValueRef != -1) getString(rawValueRef)
                                else if (dataType == 3) getString(data2) else null
                            }
                        }

                        val attributeLeft = attributeSize - 20
                        if (attributeLeft > 0 && data.remaining() >= attributeLeft) {
                            data.position(data.position() + attributeLeft)
                        }
                    }
                    // Returns at the first manifest element that has a package name, even if the
                    // version fields stayed null; otherwise the walk goes on and ends in null.
                    if (elementName == "manifest" && packageName != null) {
                        return ApkLiteInfo(packageName, versionCode, versionName)
                    }
                    data.position(chunkEnd)
                }

                else -> data.position(chunkEnd)
            }
        }
        return null
    }

    /**
     * Reads two little-endian bytes, masks them to 0..65535 and advances data by two.
     */
    fun readUnsignedShort(): Int {
        return data.short.toInt() and 0xFFFF
    }

    // Registers the broadcast receiver for the events the listeners need,
    // or unregisters it once no listener is left.
    fun updateReceiver() {
        // The loop only tests whether any listener exists: one or more gives mask 125 and none
        // gives 0.
        val iterator = Iterations.iterate(listeners, listeners)
        var mask = 0
        while (iterator.hasNext()) {
            // every listener subscribes to the same set of events
            iterator.next() as PackageChangeListener
            // 125 = 1+4+8+16+32+64, which selects all six actions below.
            mask = 125
        }
        // An unchanged mask does nothing, so repeated calls never re-register.
        if (eventMask != mask) {
            eventMask = mask
            if (mask != 0) {
                if (registered) {
                    // Drops the existing registration before registering again with the new
                    // filter, so the receiver is not registered twice.
                    context.unregisterReceiver(receiver)
                }
                registered = true
                val filter = IntentFilter()
                if (mask and 1 != 0) {
                    filter.addAction("android.intent.action.PACKAGE_ADDED")
                }
                if (mask and 4 != 0) {
                    filter.addAction("android.intent.action.PACKAGE_REPLACED")
                }
                if (mask and 8 != 0) {
                    filter.addAction("android.intent.action.PACKAGE_REMOVED")
                }
                if (mask and 0x10 != 0) {
                    filter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED")
                }
                if (mask and 0x20 != 0) {
                    filter.addAction("android.intent.action.PACKAGE_CHANGED")
                }
                if (mask and 0x40 != 0) {
                    filter.addAction("android.intent.action.PACKAGE_DATA_CLEARED")
                }
                // Package broadcasts carry package: URIs, so the filter matches only with this
                // scheme added.
                filter.addDataScheme("package")
                context.registerReceiver(receiver, filter)
                return
            }
            // A mask of 0 unregisters only if a registration exists.
            if (registered) {
                registered = false
                context.unregisterReceiver(receiver)
            }
        }
    }

    companion object {
        @Volatile
        @JvmField
        var instance: PackageMonitor? = null

        @JvmStatic
        fun getInstance(context: Context): PackageMonitor {
            val current = instance
            if (current != null) {
                return current
            }
            synchronized(PackageMonitor::class.java) {
                if (instance == null) {
                    instance = PackageMonitor(context.applicationContext)
                }
            }
            return instance!!
        }
    }
}
