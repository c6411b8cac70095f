package app.dnsio

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Writes the question of an A query for [domain]: the name as length-prefixed labels ending in a
 * zero byte, then QTYPE A (1) and QCLASS IN (1).
 */
@Throws(IOException::class)
fun writeDnsName(out: OutputStream, domain: String) {
    for (label in domain.trimEnd('.').split('.')) {
        if (label.isEmpty()) continue
        val bytes = label.toByteArray(Charsets.US_ASCII)
        if (bytes.size > 63) throw IOException("Label too long: $label")
        out.write(bytes.size)
        out.write(bytes)
    }
    out.write(0)
    out.write(0); out.write(1)
    out.write(0); out.write(1)
}

/**
 * Reads a name at the stream's position. A compression pointer (two top bits set) continues the
 * name at that offset of the whole [message]; the stream then stands after the pointer.
 */
@Throws(IOException::class)
fun readDomainName(din: DataInputStream, message: ByteArray): String {
    val sb = StringBuilder()
    while (true) {
        val len = din.readUnsignedByte()
        if (len == 0) break
        if (len and 0xC0 == 0xC0) {
            val offset = ((len and 0x3F) shl 8) or din.readUnsignedByte()
            appendNameAt(message, offset, sb, 0)
            break
        }
        val label = ByteArray(len)
        din.readFully(label)
        if (sb.isNotEmpty()) sb.append('.')
        sb.append(String(label, Charsets.US_ASCII))
    }
    return sb.toString()
}

private fun appendNameAt(message: ByteArray, start: Int, sb: StringBuilder, depth: Int) {
    if (depth > 16) throw IOException("Dns name pointer loop")
    var pos = start
    while (true) {
        if (pos >= message.size) throw IOException("Dns name out of range")
        val len = message[pos].toInt() and 0xFF
        if (len == 0) return
        if (len and 0xC0 == 0xC0) {
            if (pos + 1 >= message.size) throw IOException("Dns name out of range")
            val offset = ((len and 0x3F) shl 8) or (message[pos + 1].toInt() and 0xFF)
            appendNameAt(message, offset, sb, depth + 1)
            return
        }
        if (pos + 1 + len > message.size) throw IOException("Dns name out of range")
        if (sb.isNotEmpty()) sb.append('.')
        sb.append(String(message, pos + 1, len, Charsets.US_ASCII))
        pos += 1 + len
    }
}
