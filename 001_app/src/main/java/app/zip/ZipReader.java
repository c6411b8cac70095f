package app.zip;

import app.binding.ParcelDecoder;

import app.pkg2.AppUtils;

import app.util4.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * After construction the archive index is held in memory, and entry data is fetched from the
 * source only when a stream is requested.
 */
public final class ZipReader implements Closeable {
   public static final Charset charsetUtf8 = Charset.forName("UTF-8");
   /**
    * These are the end-of-central-directory signature bytes in file order, matched one by one
    * against the buffered tail of the archive.
    */
   public static final byte[] endOfCentralDirSignature = {80, 75, 5, 6};
   /**
    * Scratch space for fixed-size headers: the 20-byte zip64 locator, the 18-byte end record body,
    * the 56-byte zip64 record and the 30-byte local header all fit, so its contents are valid only
    * until the next read.
    */
   public final byte[] buffer;
   /**
    * Set to null by close, which findEntry checks to reject use after closing; getInputStream
    * locks on it while positioning and reading.
    */
   public InitFunction source;
   /**
    * Maps entry names to PayloadEntry objects in central directory order and is filled once by the
    * constructor.
    */
   public final LinkedHashMap entries;

   public ZipReader(final String uri) {
      super();
      try {
      InitTarget ret;
      if (uri.startsWith("file://")) {
         File fileTarget = new File(uri.substring(7));
         ret = fileTarget;
      } else {
         if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            throw new IllegalArgumentException("Unsupported uri:" + uri);
         }

         URLTarget urlTarget = new URLTarget(uri);
         ret = urlTarget;
      }

      this.buffer = new byte[1024];
      this.entries = new LinkedHashMap();
      this.source = new InitFunction(ret);
      // the end of central directory record is at least 22 bytes long
      long pos = ret.size() - 22L;
      // A file under 22 bytes cannot hold the record; for example, size 10 gives pos -12 and is
      // rejected.
      if (pos < 0L) {
         throw new IOException("File too short to be a zip file: " + this.source.target.size());
      }

      // Up to 65535 bytes are buffered starting at the last place the record could begin, and the
      // search below only looks at bytes already in this window.
      this.source.fill(pos, 65535L);
      byte[] signature = endOfCentralDirSignature;
      long eocdPos;
      found: {
         // The window must contain pos and the four bytes after it; otherwise no search is done
         // and eocdPos becomes -1.
         if (this.source.validLength >= 4 && this.source.windowStart <= pos && this.source.windowStart + (long)this.source.validLength >= pos + 4) {
            // candidate indexes the window, starting at pos and stepping back one byte after each
            // mismatch until it drops below 0, so the first full match is the one nearest the end.
            int candidate = (int)(pos - this.source.windowStart);

            while(true) {
               if (candidate < 0) {
                  break;
               }

               int matched = 0;

               while(true) {
                  if (matched >= 4) {
                     eocdPos = this.source.windowStart + candidate;
                     break found;
                  }

                  int sigIndex = matched++;
                  if (this.source.window[candidate + sigIndex] != signature[sigIndex]) {
                     --candidate;
                     break;
                  }
               }
            }
         }

         // This is reached only when the candidates ran out or the window check failed, because a
         // match leaves the block through break found.
         eocdPos = -1L;
      }

      if (eocdPos == -1L) {
         throw new IOException("End Of Central Directory signature not found");
      } else {
         ParcelDecoder.logVerbose("ZipReader", null, "Got eocdOffset: %x", eocdPos);
         byte[] buffer = this.buffer;
         long signOff;
         // The 20-byte zip64 locator is looked for directly before the end record, and only when
         // that record starts after byte 20.
         if (eocdPos <= 20L){
            signOff = -1;
         }else{
            this.source.fill(eocdPos - 20L, 20L);
            this.source.readFully(20, buffer);
            // Without the locator signature the archive is treated as a plain zip and signOff
            // stays -1.
            if (ByteUtils.readI32LE(0, buffer) != 0x07064B50) {
               signOff = -1;
            }else{
               int commentLen = ByteUtils.readI32LE(4, buffer);
               // the zip64 end record's offset is little-endian, like every zip field
               long offset = ByteUtils.readI64LE(8, buffer);

               int numTheDisk = ByteUtils.readI32LE(16, buffer);

               // The field at offset 16 must be 1 and the field at offset 4 must be 0; any other
               // value is reported as a spanned archive.
               if (numTheDisk != 1 || commentLen != 0) {
                  throw new ZipException("Spanned archives not supported");
               }
               signOff = offset;
            }
         }
         // This skips the 4 signature bytes, and the 18 bytes read next hold the fixed fields of
         // the end record, ending with the comment length at offset 16.
         long recordOffset = eocdPos + 4;

         boolean zip64Format = signOff != -1;
         this.source.fill(recordOffset, 18L);
         this.source.readFully(18, buffer);
          long centralDirOffset = -1;
          long numEntries = -1;
          // For zip64 archives these 16-bit counts and the 32-bit offset are not used, so
          // numEntries and centralDirOffset stay -1 until the zip64 record replaces record below.
          if (!zip64Format) {
              int diskNumber = ByteUtils.readU16LE(0, buffer);
              int diskWithCentralDirStart = ByteUtils.readU16LE(2, buffer);
              numEntries = ByteUtils.readU16LE(4, buffer);
              int totalNumEntries = ByteUtils.readU16LE(6, buffer);
              centralDirOffset = ByteUtils.readU32LE(12, buffer);
              if (numEntries != totalNumEntries || diskNumber != 0 || diskWithCentralDirStart != 0) {
                  throw new ZipException("Spanned archives not supported");
              }

          }

          int commentLength = ByteUtils.readU16LE(16, buffer);
          ReportService2 record = new ReportService2(commentLength, numEntries, centralDirOffset);
          ParcelDecoder.logVerbose("ZipReader", null, "Got record, centralDirOffset: %x, numEntries:%d, commentLength:%d", new Object[]{centralDirOffset, numEntries, commentLength});
          Charset charset = charsetUtf8;
          // The archive comment is read and decoded but not kept.
          if (commentLength > 0) {
              this.source.fill(22 + eocdPos, commentLength);
              byte[] bytes2 = new byte[commentLength];
              this.source.readFully(commentLength, bytes2);

              String comment = new String(bytes2, 0, commentLength, charset);

          }

          if (zip64Format) {
              // The 56-byte zip64 end record is read at the offset taken from the locator, and its
              // 64-bit count and offset replace the narrower ones.
              this.source.fill(signOff, 56L);
              this.source.readFully(56, this.buffer);

              int zip64Eocd = ByteUtils.readI32LE(0, this.buffer);
              // 101075792 is 0x06064b50, the zip64 end record signature.
              if (zip64Eocd != 101075792) {
                  throw new ZipException("Invalid zip64 eocd record offset, sig=" + Integer.toHexString(zip64Eocd) + " offset=" + signOff);
              }

              int diskNumber = (int)ByteUtils.readU32LE(16, this.buffer);
              int diskWithCentralDirStart = (int)ByteUtils.readU32LE(20, this.buffer);
              long zip64NumEntries = ByteUtils.readI64LE(24, this.buffer);
              long totalNumEntries = ByteUtils.readI64LE(32, this.buffer);
              long zip64CentralDirOffset = ByteUtils.readI64LE(48, this.buffer);
              if (zip64NumEntries != totalNumEntries || diskNumber != 0 || diskWithCentralDirStart != 0) {
                  throw new ZipException("Spanned archives not supported : numEntries=" + zip64NumEntries + ", totalNumEntries=" + totalNumEntries + ", diskNumber=" + diskNumber + ", " + "diskWithCentralDirStart=" + diskWithCentralDirStart);
              }

              record = new ReportService2(commentLength, zip64NumEntries, zip64CentralDirOffset);
          }
          // One 46-byte buffer is reused for each fixed header, and filePos moves from header to
          // header past the fixed part, name, extra field and comment.
          byte[] hdrBuf = new byte[46];
          long cdOffset = record.cdOffset;
          long filePos = cdOffset;
          long index = 0;
          while (index < record.entryCount) {
              PayloadEntry entry = new PayloadEntry();
              // -1 marks fields not yet read; dataOffset stays -1 until getInputStream parses the
              // local header.
              entry.compressedSize = -1;
              entry.size = -1;
              entry.method = -1;
              entry.localHeaderOffset = -1;
              entry.dataOffset = -1;
              this.source.fill(filePos, 46L);
              this.source.readFully(46, hdrBuf);
              int sig = ByteUtils.readI32LEAtZero(hdrBuf);
              // 33639248 is 0x02014b50, the central directory header signature; any other value
              // means the walk is off alignment.
              if (sig != 33639248L) {
                  String message = String.format(Locale.CHINA, "Central Directory Entry signature not found; was %x", sig);
                  throw new IOException(message);
              }

              short flags = ByteUtils.readI16LE(8, hdrBuf);
              // Bit 0 marks an encrypted entry, and such entries are rejected.
              if (((flags & 1) != 0)) {
                  throw new IOException("Invalid General Purpose Bit Flag: " + flags);
              }
              entry.method = ByteUtils.readI16LE(10, hdrBuf);
              short dosTime = ByteUtils.readI16LE(12, hdrBuf);
              short dosDate = ByteUtils.readI16LE(14, hdrBuf);
              // The CRC-32 field is read but not checked.
              ByteUtils.readU32LE(16, hdrBuf);
              entry.compressedSize = ByteUtils.readU32LE(20, hdrBuf);
              entry.size = ByteUtils.readU32LE(24, hdrBuf);
              int nameLen = ByteUtils.readU16LE(28, hdrBuf);
              int extraLen = ByteUtils.readU16LE(30, hdrBuf);
              int commentLen = ByteUtils.readU16LE(32, hdrBuf);
              // These 32-bit values may be 0xFFFFFFFF placeholders, whose real values sit in the
              // zip64 extra block handled below.
              entry.localHeaderOffset = ByteUtils.readU32LE(42, hdrBuf);


              long cdNameOff = filePos + 46;
              this.source.fill(cdNameOff, nameLen);
              byte[] fileNameBuf = new byte[nameLen];

              try{
                  this.source.readFully(nameLen, fileNameBuf);
              }catch (ArrayIndexOutOfBoundsException e){
                  e.printStackTrace();
              }

              int i = 0;
              // Any NUL byte in the raw name rejects the archive before the name is decoded.
              while (i < nameLen) {
                  int next = i + 1;
                  boolean nulByte = fileNameBuf[i] == 0;
                  if (nulByte) {
                      throw new ZipException("Filename contains NUL byte: " + Arrays.toString(fileNameBuf));
                  }
                  i = next;
              }
              entry.name = new String(fileNameBuf, 0, nameLen, charset);
              if (extraLen > 0) {
                  this.source.fill(cdNameOff + nameLen, extraLen);
                  entry.extra = new byte[extraLen];
                  this.source.readFully(extraLen, entry.extra);
              }
              if (commentLen > 0) {
                  this.source.fill(cdNameOff + nameLen + extraLen, commentLen);
                  byte[] bytes3 = new byte[commentLen];
                  this.source.readFully(commentLen, bytes3);
                  String comment = new String(bytes3, 0, commentLen, charset);
              }
              // Only zip64 archives search the extra field for the block with header id 1; plain
              // archives keep the 32-bit values as read.
              if (zip64Format) {
                  int extraDataStart = -1;
                  int extraDataEnd = -1;
                  if (entry.extra != null && entry.extra.length > 0) {
                      ByteBuffer bb = ByteBuffer.wrap(entry.extra).order(ByteOrder.LITTLE_ENDIAN);
                      try {
                          // The extra field is walked as little-endian id/size records, skipping
                          // every record whose id isn't 1. A size running past the end leaves
                          // extraDataEnd at -1, through either the remaining check or the caught
                          // exceptions.
                          while (bb.hasRemaining()) {
                              int headerId = bb.getShort() & 65535;
                              int dataSize = bb.getShort() & 65535;
                              if (headerId != 1) {
                                  bb.position(bb.position() + dataSize);
                              } else if (bb.remaining() >= dataSize) {
                                  // bb is left positioned at the start of the zip64 data for the
                                  // reads below.
                                  extraDataStart = bb.position();
                                  extraDataEnd = dataSize;
                                  break;
                              } else {
                                  extraDataEnd = -1;
                                  break;
                              }
                          }
                      } catch (BufferUnderflowException e3) {
                          extraDataEnd = -1;
                      } catch (IllegalArgumentException e4) {
                          extraDataEnd = -1;
                      }
                      if (extraDataEnd != -1) {
                          try {
                              // The block holds a value only for each field set to 0xFFFFFFFF, in
                              // this fixed order, so each getLong runs only when its field needs
                              // it.
                              if (entry.size == 4294967295L) {
                                  entry.size = bb.getLong();
                              }
                              if (entry.compressedSize == 4294967295L) {
                                  entry.compressedSize = bb.getLong();
                              }
                              if (entry.localHeaderOffset == 4294967295L) {
                                  entry.localHeaderOffset = bb.getLong();
                              }
                          } catch (BufferUnderflowException e5) {
                              ZipException zErr = new ZipException("Error parsing extended info");
                              zErr.initCause(e5);
                              throw zErr;
                          }
                      }
                  }
                  if (extraDataEnd == -1) {
                      // Without a usable zip64 block, a field still at 0xFFFFFFFF cannot be
                      // resolved.
                      if (entry.compressedSize == 4294967295L || entry.size == 4294967295L || entry.localHeaderOffset == 4294967295L) {
                          throw new ZipException("File contains no zip64 extended information: name=" + entry.name + "compressedSize=" + entry.compressedSize + ", size=" + entry.size + ", localHeader=" + entry.localHeaderOffset);
                      }
                  } else {
                      // drop the zip64 extended information block (4-byte header plus data) from the extra field
                      int prefixSize = extraDataStart - 4;
                      // For example, a 40-byte extra field with the zip64 block first and 16 data
                      // bytes gives extraDataStart 4, prefixSize 0, suffixOffset 20 and a 20-byte
                      // result holding bytes 20 to 39.
                      int suffixOffset = prefixSize + extraDataEnd + 4;
                      byte[] updated = new byte[(entry.extra.length - extraDataEnd - 4)];
                      System.arraycopy(entry.extra, 0, updated, 0, prefixSize);
                      System.arraycopy(entry.extra, suffixOffset, updated, prefixSize, updated.length - prefixSize);
                      entry.extra = updated;
                  }
              }
              // This is the central directory's name-plus-extra length, using extraLen from before
              // the zip64 block was removed; readLocalHeader later replaces it with the local
              // header's lengths.
              entry.variableLength = nameLen + extraLen;
              filePos = cdNameOff + nameLen + extraLen + commentLen;
              // Each local header must lie before the central directory, which starts at cdOffset.
              if (entry.localHeaderOffset >= cdOffset) {
                  throw new ZipException("Local file header offset is after central directory");
              }
              String entryKey = entry.name;
              // Names are unique keys, so a second entry with the same name fails construction.
              if (this.entries.put(entryKey, entry) != null) {
                  throw new ZipException("Duplicate entry name: " + entryKey);
              }
              Object[] objArr = new Object[4];
              objArr[0] = index;
              // Any method other than 0 is logged as deflated.
              objArr[1] = entry.method == 0 ? "stored" : "deflated";
              objArr[2] = AppUtils.formatSize(entry.size);
              objArr[3] = entryKey;
              ParcelDecoder.logVerbose("ZipReader", null, "Got entry[%d - %s - %s]: %s", objArr);
              index++;
          }
          ParcelDecoder.logVerbose("ZipReader", null, "End of read", null);
      }
      } catch (Throwable thrown) {
         // Every failure, checked or unchecked, leaves the constructor unwrapped.
         throw sneakyThrow(thrown);
      }

   }

    public final String readText(String entryName) throws IOException{
        String text;
        // A missing name gives null rather than an exception.
        PayloadEntry entry = this.findEntry(entryName);
        InputStream localInputStream ;
        if (entry == null) {
            text = null;
        } else {
            localInputStream = this.getInputStream(entry, 0, entry.compressedSize);
            // The initial capacity follows the uncompressed size, limited to the range 0 to 65535;
            // it only presizes the buffer, which still grows for larger entries.
            ByteArrayOutputStream bai = new ByteArrayOutputStream((int) Math.min(Math.max(entry.size, 0L), 65535L));
            byte[] buffer = new byte[4096];
            while(true) {
                int read = localInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                bai.write(buffer, 0, read);
            }
            // toString with no argument decodes with the platform default charset, not
            // charsetUtf8.
            text = bai.toString();
        }

        return text;
    }

   @Override
   public final void close() throws IOException {
      this.source.close();
      // After this, findEntry and therefore readText and getInputStream throw
      // IllegalStateException.
      this.source = null;
   }

   public final PayloadEntry findEntry(String entryName) {
      if (this.source == null) {
         throw new IllegalStateException("Zip file closed");
      } else if (entryName == null) {
         throw new NullPointerException("entryName == null");
      } else {
         PayloadEntry entry = (PayloadEntry)this.entries.get(entryName);
         // Falls back to the name with a trailing slash, so a lookup for assets also finds a
         // directory entry stored as assets/.
         return entry == null ? (PayloadEntry)this.entries.get(entryName + "/") : entry;
      }
   }

    /**
     * Parses the 30-byte local header at the source's current position, so the caller must first
     * fill from entry.localHeaderOffset. Returns false when dataOffset is already known. Otherwise
     * it returns true only when the local name-plus-extra length differs from the value held
     * before.
     */
    public final boolean readLocalHeader(PayloadEntry entry) throws IOException{
        if (entry.dataOffset != -1L) {
            return false;
        } else {
            this.source.readFully(30, this.buffer);
            int sig = ByteUtils.readI32LEAtZero(this.buffer);
            if (sig != 67324752L) {
                throw new IOException("Invalid Local File Header, sig=" + Integer.toHexString(sig));
            } else {
                int flags = ByteUtils.readU16LE(6, this.buffer);
                if ((flags & 1) != 0) {
                    throw new ZipException("Invalid General Purpose Bit Flag: " + flags);
                } else {
                    int nameLength = ByteUtils.readU16LE(26, this.buffer);
                    int extraLength = ByteUtils.readU16LE(28, this.buffer);
                    int localVariableLength = nameLength + extraLength;
                    // For example, localHeaderOffset 1000 with a local name of 10 bytes and an
                    // extra field of 28 gives dataOffset 1068; if the central directory gave
                    // variableLength 10, changed is true.
                    entry.dataOffset = entry.localHeaderOffset + 30L + localVariableLength;
                    boolean changed = localVariableLength != entry.variableLength;
                    entry.variableLength = localVariableLength;
                    return changed;
                }
            }
        }
    }

    public final InputStream getInputStream(PayloadEntry entry, long startOffset, long length) throws IOException{
        // The entry is looked up again by name so that the stored instance, whose dataOffset is
        // cached across calls, is the one updated.
        PayloadEntry rawEntry = this.findEntry(entry.name);
        if (rawEntry != null && startOffset >= 0L) {
            long dataLength = length;
            // The requested length is cut so the range ends at the end of the stored bytes (size
            // for a stored entry, compressedSize for a deflated one). For example, size 100,
            // start 90 and length 20 gives 10.
            long storedSize = rawEntry.method == 0 ? rawEntry.size : rawEntry.compressedSize;
            if (startOffset + length > storedSize) {
                ParcelDecoder.logVerbose("ZipReader", (Throwable) null, "getInputStream[%s], wrong length[%d/%d], fix to: %d", new Object[]{rawEntry.name, length, startOffset, storedSize - startOffset});
                dataLength = storedSize - startOffset;
            }
            InitFunction source = this.source;
            RangeSource range;
            // The local header parse depends on the source's current position, so one caller's
            // fill and reads must not interleave with another's.
            synchronized (source) {
                if (rawEntry.dataOffset == -1L) {
                    long rangeEnd;
                    // For a read from the start, one fill covers the header, name, extra field and
                    // data, sized with the central directory's variableLength.
                    if (startOffset == 0L) {
                        rangeEnd = rawEntry.variableLength + 30 + dataLength;
                        source.fill(rawEntry.localHeaderOffset, rangeEnd);
                        boolean refilled = this.readLocalHeader(rawEntry);
                        // When the local lengths differ, the first fill was sized wrongly, so the
                        // data is fetched again from its actual offset and the skip loop below
                        // runs zero times.
                        if (refilled) {
                            source.fill(rawEntry.dataOffset, dataLength);
                        }

                        // skip the file name and extra field of the local header
                        int chunk;
                        for (long remaining = refilled ? 0L : rawEntry.variableLength; remaining > 0L; remaining -= (long) chunk) {
                           chunk = (int) Math.min(remaining, 1024);
                           source.readFully(chunk, InitFunction.ZEROS);
                        }
                    } else {
                        // For a read from the middle, only the header is buffered first, and then
                        // the requested slice of data.
                        rangeEnd = rawEntry.variableLength + 30L;
                        source.fill(rawEntry.localHeaderOffset, rangeEnd);
                        this.readLocalHeader(rawEntry);
                        source.fill(rawEntry.dataOffset + startOffset, dataLength);
                    }
                } else {
                    // With dataOffset already cached, the header is not read again.
                    source.fill(rawEntry.dataOffset + startOffset, dataLength);
                }

                // The range is absolute in the archive: it runs from the data start plus
                // startOffset to dataLength bytes later.
                range = new RangeSource(source, rawEntry.dataOffset + startOffset, rawEntry.dataOffset + startOffset + dataLength);

                if (rawEntry.method != 0) {
                    // The inflater buffer follows the uncompressed size clamped to 1024 through
                    // 65535; for example, size 300 gives 1024 and size 1000000 gives 65535. nowrap
                    // is set because zip entries hold raw deflate data without a zlib header.
                    int inflaterBufferSize = Math.max(1024, (int) Math.min(rawEntry.size, 65535L));
                    Inflater inflater = new Inflater(true);
                    return new FileInfo(range, inflater, inflaterBufferSize, rawEntry);
                }
            }

            return range;
        } else {
            // An unknown entry or a negative start gives null.
            return null;
        }
    }

    // rethrows checked exceptions from the constructor without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
