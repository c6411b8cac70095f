/*
 * Writes JSON pieces into a growable character buffer owned by a PackageEvent. Numbers and plain
 * strings go through its write method, while single characters and quoted strings are stored
 * straight into the buffer, advancing its size. writeQuoted first copies the whole string behind
 * an opening quote. It then scans the copy, and at the first character that needs escaping it
 * rewrites from that point on one character at a time. Every write method casts writer to
 * PackageEvent.
 */
package monitor

import app.util.PackageEvent
import json.JsonEscapeTable

/**
 * beginDocument and endDocument are empty hooks that subclasses may override.
 */
open class JsonWriter {
    val writer: Any
    /**
     * Starts true after the PackageEvent constructor and false after the JsonSink constructor;
     * markNotFirst clears it.
     */
    var first: Boolean = false

    constructor(writer: PackageEvent) {
        this.writer = writer
        first = true
    }

    constructor(writer: JsonSink) {
        this.writer = writer
    }

    open fun beginDocument() {
        // no-op
    }

    open fun markNotFirst() {
        first = false
    }

    open fun writeByte(b: Byte) {
        (writer as PackageEvent).write(b.toString())
    }

    open fun writeChar(c: Char) {
        val w = writer as PackageEvent
        // Room is reserved at the current size before the store, then size is advanced past the
        // new character.
        w.ensureCapacity(w.size, 1)
        (w.buffer as CharArray)[w.size++] = c
    }

    open fun writeInt(i: Int) {
        (writer as PackageEvent).write(i.toString())
    }

    open fun writeLong(l: Long) {
        (writer as PackageEvent).write(l.toString())
    }

    open fun writeString(v: String) {
        (writer as PackageEvent).write(v)
    }

    open fun writeShort(s: Short) {
        (writer as PackageEvent).write(s.toInt().toString())
    }

    open fun writeQuoted(value: String) {
        val w = writer as PackageEvent
        // The fast path reserves length plus 2 slots. Example: "ab" at size 10 puts the opening
        // quote at 10 and the characters at 11–12, so end is 13, the closing quote goes at 13 and
        // the size becomes 14.
        w.ensureCapacity(w.size, value.length + 2)
        val buf = w.buffer as CharArray
        val base = w.size
        val pos = base + 1
        buf[base] = '"'
        val length = value.length
        value.toCharArray(buf, pos, 0, length)
        val end = length + pos
        var index = pos
        while (index < end) {
            val ch = buf[index]
            val markers = JsonEscapeTable.markers
            // A character needs escaping only when its code is inside the marker table and its
            // marker is nonzero; characters beyond the table always pass through as they are.
            if (ch.code < markers.size && markers[ch.code] != 0.toByte()) {
                // Re-copy from the first character that needs escaping, escaping as we go
                var out = index
                // count is the position in value of the first flagged character, so the rewrite
                // starts there and overwrites the raw copy from the same buffer slot.
                var count = index - pos
                val total = value.length
                while (count < total) {
                    // Two slots cover a backslash pair. A marker of 1 instead takes a whole escape
                    // string from the strings table and reserves its own length, while any other
                    // nonzero marker is the character written after the backslash.
                    w.ensureCapacity(out, 2)
                    val vch = value[count]
                    count += 1
                    val table = JsonEscapeTable.markers
                    if (vch.code < table.size) {
                        val entry = table[vch.code]
                        if (entry != 0.toByte()) {
                            if (entry == 1.toByte()) {
                                val esc = JsonEscapeTable.strings[vch.code]!!
                                w.ensureCapacity(out, esc.length)
                                esc.toCharArray(w.buffer as CharArray, out, 0, esc.length)
                                out += esc.length
                                // Size is updated after each escape but not after plain
                                // characters; the final size is set once the closing quote is
                                // placed.
                                w.size = out
                                continue
                            }
                            val target = w.buffer as CharArray
                            target[out] = '\\'
                            target[out + 1] = entry.toInt().toChar()
                            out += 2
                            w.size = out
                            continue
                        }
                    }
                    (w.buffer as CharArray)[out] = vch
                    out += 1
                }
                // Reserves one slot for the closing quote after the rewritten characters.
                w.ensureCapacity(out, 1)
                (w.buffer as CharArray)[out] = '"'
                w.size = out + 1
                return
            }
            index += 1
        }
        // Reached only when no character was flagged, so the raw copy stands and only the closing
        // quote is added.
        buf[end] = '"'
        w.size = end + 1
    }

    open fun endDocument() {
        // no-op
    }
}
