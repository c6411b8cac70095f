package app.text2;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Buffers 3 bytes when encoding or 4 characters when decoding, and writes each full group at once.
 * close() handles any leftover group.
 */
public final class Base64OutputStream extends FilterOutputStream implements AutoCloseable{

  public final boolean breakLines;   /* Break lines at less than 80 characters */
  public final boolean encode;     /* Encode or Decode */
  public final byte[] encodedBuffer; /* Save Converted Bytes  */
  public final byte[] decodeTable;
  public final int options;
  public final int bufferSize;
  public byte[] buffer;          /* Buffer for 3 (encode) or 4 (decode) bytes at a time */
  public int bufferPos;
  public int lineLength;

  public Base64OutputStream(final ByteArrayOutputStream out, final int options) {
    super(out);
    // Bit 8 set turns line breaks off. Bit 1 set selects encoding, otherwise the stream decodes.
    this.breakLines = (options & 8) != 8;
    this.encode = (options & 1) == 1;
    this.bufferSize = this.encode ? 3 : 4;
    this.buffer = new byte[bufferSize];
    this.bufferPos = 0;
    this.lineLength = 0;
    this.encodedBuffer = new byte[4];
    this.options = options;
    this.decodeTable = ByteCodec.getDecodeTable(options);
  }

  public final void close() throws IOException {
    // A partial encode group is still encoded on close. A partial decode group means the input
    // length was not a multiple of 4, so close throws.
    if (bufferPos > 0) {    /* Flush last buffer */
      if (encode) {          /* Encoding */
        ByteCodec.encodeBlock(
          buffer, 0, bufferPos, encodedBuffer, 0, options);
        out.write(encodedBuffer);
        bufferPos = 0;
      }
      else                   /* Decoding */
        throw new IOException("Base64 input not properly padded.");
    }				/* if: buffer partially full */
    super.close();
    // After close the buffer is null, so any further write throws NullPointerException.
    buffer = null;
    out = null;
  }

  public final void write(final int theByte) throws IOException {
    if (encode) {
      buffer[bufferPos++] = (byte)theByte;
      if (bufferPos >= bufferSize) {	/* Enough to encode. */
        ByteCodec.encodeBlock(
          buffer, 0, bufferSize,
          encodedBuffer, 0, options);
        out.write(encodedBuffer);
        // Each group adds 4 characters, so a newline follows every 19 groups (76 characters) when
        // breaks are on.
        if ((lineLength += 4) >= 76 && breakLines) {
          out.write('\n');
          lineLength = 0;
        }				/* end if: end of line */
        bufferPos = 0;
      }				/* end if: enough to encode */
    } else {			/* Decoding */
      // Only the low 7 bits index the table. Entries above -5 are kept, exactly -5 is skipped
      // silently, and anything lower throws.
      final byte sbiDecode = decodeTable[theByte & 0x007f];
      if (sbiDecode > -5) {
        buffer[bufferPos++] = (byte)theByte;
        if (bufferPos >= bufferSize) {
          // decodeBlock returns how many decoded bytes to write from encodedBuffer.
          out.write(encodedBuffer, 0, ByteCodec.decodeBlock(buffer, encodedBuffer, 0, options));
          bufferPos = 0;
        }				/* end if: enough to output */
      } else if (sbiDecode != -5)
        throw new IOException("Invalid character in Base64 data.");
    }				/* end else: encode */
  }

  public final void write(final byte theBytes[], int off, final int len) throws IOException {
    for (int i = 0; i < len; i++)
      write(theBytes[off + i]);

  }				/* end write */

}
