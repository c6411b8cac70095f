/*
 * Encodes header lists into HPACK blocks written to out, keeping a dynamic table that mirrors the
 * decoder's. encodeHeaders first emits any pending table size update, then for each header looks
 * for a full match or a name-only match in the static and dynamic tables and writes an index or a
 * literal. insert and evict keep tableSize within maxTableSize. writeString and writeInteger
 * produce the string and prefixed-integer encodings that the literals use.
 */
package net.zalmerix

import net.io.Buffer2
import net.io.ByteString

class HpackEncoder(val out: Buffer2) {
  /**
   * When sizeUpdatePending is set, the next block starts with size updates, and pendingMinSize
   * keeps the smallest size to announce first.
   */
  var sizeUpdatePending = false
  var pendingMinSize = Int.MAX_VALUE
  /**
   * Entries fill the array from its end toward index 0, and head is the next free slot, so the
   * newest entry sits at head + 1 and the oldest at the last index.
   */
  var table: Array<Header?> = arrayOfNulls(8)
  var head = table.size - 1
  var entryCount = 0
  var tableSize = 0
  var maxTableSize = 4096

  fun evict(bytesToFree: Int) {
    if (bytesToFree <= 0) return
    var evicted = 0
    var bytes = bytesToFree
    var index = table.size - 1
    while (true) {
      // Eviction walks from the oldest slot toward newer ones and stops once enough bytes are
      // freed or every entry is gone.
      if (index < head!! || bytes <= 0) {
        break
      }
      val c = table[index]!!.size
      bytes -= c
      tableSize -= c
      entryCount--
      evicted++
      index--
    }
    // The surviving newer entries shift right into the freed tail, keeping them packed against the
    // array end.
    System.arraycopy(table, head!! + 1, table, head!! + 1 + evicted, entryCount)
    table.fill(null, head!! + 1, head!! + 1 + evicted)
    head = (head!! + evicted)
  }

  fun insert(header: Header) {
    val size = header.size
    // A header larger than the whole table empties it and is not stored.
    if (size > maxTableSize) {
      table.fill(null)
      head = table.size - 1
      entryCount = 0
      tableSize = 0
      return
    }

    evict(tableSize+size-maxTableSize)
    // A full table doubles, with the old contents copied into the upper half and head set just
    // below them.
    if (entryCount+1 > table.size) {
      val t2 = arrayOfNulls<Header?>(table.size * 2)
      System.arraycopy(table, 0, t2, table.size, table.size)
      head = (table.size - 1)
      table = t2
    }
    // newest entry takes the slot at head, then head moves toward index 0
    table[head--] = header
    entryCount++
    tableSize += size
  }

    fun writeString(value: ByteString) {
      var encodedBits = 0L
      // Summing code lengths first decides the form: for example, 10 bytes costing 75 bits round
      // up to 10 bytes, which is not shorter, so the raw form is written.
      for (i in 0 until value.size()) {
        val b = value.getByte(i).toInt() and 0xff
        encodedBits += Huffman.codeLengths[b]
      }
      // Huffman-encode only when it is shorter than the raw bytes
      if (((encodedBits + 7) shr 3).toInt() < value.size()) {
        val buf2 = Buffer2()
        var x = 0L
        var n = 0
        for (i in 0 until value.size()) {
          val b = value.getByte(i).toInt() and 0xff
          val code = Huffman.codes[b]
          val codeBits = Huffman.codeLengths[b].toInt()
          x = (x shl codeBits) or (code.toLong())
          n += codeBits
          while (n >= 8) {
            n -= 8
            buf2.writeByte((x shr n).toInt())
          }
        }
        if (n > 0) {
          // Leftover bits are padded with ones: with n = 3, x shifts left 5 and ORs in 31, filling
          // the byte.
          x = (x shl (8 - n)) or (255 ushr n).toLong()
          buf2.writeByte(x.toInt())
        }

        val encoded = buf2.readByteString(buf2.size)
        writeInteger(encoded.size(), 127, 128)
        out.write(encoded)
      } else {
        writeInteger(value.size(), 127, 0)
        out.write(value)
      }
    }

  fun encodeHeaders(headers: ArrayList<Header>) {
    // emit pending dynamic table size updates
    if (sizeUpdatePending) {
      // Announcing the smaller size first and then the current maximum tells the decoder to evict
      // down to the minimum before growing again.
      if (pendingMinSize < maxTableSize) {
        writeInteger(pendingMinSize, 31, 32)
      }
      sizeUpdatePending = false
      pendingMinSize = Int.MAX_VALUE
      writeInteger(maxTableSize, 31, 32)
    }

    headers.forEach {
      val (name, value) = it
      val key = name.toAsciiLowercase()
      val staticIndex = StaticTable.nameToFirstIndex[key]
      var index = -1
      var nameIndex = -1
      if (staticIndex != null) {
        nameIndex = staticIndex + 1
        // Only static names whose 1-based index falls in 2..7 are matched on value, against that
        // entry and the one after it.
        if (nameIndex in 2..7) {
          if (StaticTable.headers[staticIndex].value == value) {
            index = nameIndex
          } else if (StaticTable.headers[staticIndex+1].value == value) {
            index = staticIndex + 2
          }
        }
      }
      if (index == -1) {
        for (i in head!!+1 until table.size) {
          if (table[i]!!.name == key) {
            if (table[i]!!.value == value) {
              // Dynamic indexes follow the static ones: the entry at i = head + 1 gets index 1 +
              // StaticTable.headers.size.
              index = i - head!! + StaticTable.headers.size
              break
            }
            if (nameIndex == -1) {
              nameIndex = i - head!! + StaticTable.headers.size
            }
          }
        }
      }
      if (index != -1) {
        writeInteger(index, 127, 128)
      } else {
        if (nameIndex == -1) {
          out.writeByte(64)
          writeString(key)
          writeString(value)
          insert(it)
        } else {
          // Names starting with Header.prefix, except Header.sensitive itself, are written as
          // literals without indexing and are never inserted.
          if (key.rangeEquals(Header.prefix, Header.prefix.size()) && Header.sensitive != key) {
            writeInteger(nameIndex, 15, 0)
            writeString(value)
          } else {
            writeInteger(nameIndex, 63, 64)
            writeString(value)
            insert(it)
          }
        }
      }
    }
  }

  // prefixed integer: values below the prefix mask fit in the first byte, the rest follows in 7-bit groups
  fun writeInteger(value: Int, bits: Int, pdp: Int) {
    // With bits = 31, the value 1337 writes pdp|31, then 1306 as 0x9A and finally 10.
    if (value < bits) {
      out.writeByte(pdp or value)
      return
    } else {
      out.writeByte(pdp or bits)
      var num = value - bits
      while (num >= 0x80) {
        val b = num and 0x7F
        out.writeByte(0x80 or b)
        num = num ushr 7
      }
      out.writeByte(num)
    }
  }
}
