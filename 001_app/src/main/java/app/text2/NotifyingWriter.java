/*
 * Wraps a Writer, forwards each call to it and then reports the written text to registered
 * WriteListener objects. The listener list is guarded by its own lock. notifyListeners copies the
 * list into an array under that lock, so the callbacks run without holding it.
 */
package app.text2;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public final class NotifyingWriter extends Writer implements AutoCloseable{

  public final ArrayList listeners;
  public Writer writer;

  public NotifyingWriter(final Writer writer) {
    listeners = new ArrayList();
    this.writer = null;
    this.writer = writer;
  }

  public final void close() throws IOException {
    writer.close();
  }

  /**
   * Nulls are ignored and duplicates are skipped, so a listener hears each write once.
   */
  public final void addListener(final WriteListener writeListener) {
    if (writeListener == null) {
      return;
    }
    synchronized (listeners) {
      if (!listeners.contains(writeListener)) {
        listeners.add(writeListener);
      }
    }

  }				/* addListener */

  public final void flush() throws IOException {
    writer.flush();
  }				/* flush */

  public final void notifyListeners(final String bufferString) {
    final WriteListener theListeners[];
    synchronized (listeners) {
      theListeners = new WriteListener[listeners.size()];
      listeners.toArray(theListeners);
    }
    for (int i = 0; i < theListeners.length; i++) {
      theListeners[i].write(bufferString);
    }
  }

  /**
   * Listeners are told only after the wrapped write returns; if that write throws, no notification
   * is sent.
   */
  public final void write(final char cbuf[], final int off, final int iNumChars) throws IOException {
    writer.write(cbuf, off, iNumChars);
    final String bufferString = new String(cbuf, off, iNumChars);
    notifyListeners(bufferString);
  }				/* write */

  /**
   * Single characters are forwarded without notifying listeners.
   */
  public final void write(final int writeChar) throws IOException {
    writer.write(writeChar);
  }				/* write */

  public final void write(final char cbuf[]) throws IOException {
    writer.write(cbuf);
    final String bufferString = new String(cbuf);
    notifyListeners(bufferString);
  }				/* write */

  public final void write(final String writeString) throws IOException {
    writer.write(writeString);
    notifyListeners(writeString);
  }				/* write */

  public final void write(final String writeString, final int iStartCharNum, final int iNumChars)
    throws IOException {
    writer.write(writeString, iStartCharNum, iNumChars);
    // Reports only the written slice: for "hello" with start 1 and count 3, listeners get "ell".
    notifyListeners(writeString.substring(iStartCharNum, iStartCharNum + iNumChars));
  }				/* write */

}
