/*
 * Wraps a Reader and passes each call through to it, reporting the characters delivered by the
 * three-argument read to registered ReadListener objects. The listener list is guarded by its own
 * lock. Registration and the snapshot taken before notifying both hold that lock, while the
 * listener callbacks run outside it.
 */
package app.text2;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public final class NotifyingReader extends Reader implements AutoCloseable{
  public final ArrayList listeners;
  public Reader reader;

  public NotifyingReader(final Reader reader) {
    listeners = new ArrayList();
    this.reader = null;
    this.reader = reader;
  }

  public final void close() throws IOException {
    reader.close();
  }

  /**
   * Null listeners are ignored and a listener already present is not added again, so each one is
   * notified once per read.
   */
  public final void addListener(final ReadListener readListener) {
    if (readListener == null) {
      return;
    }
    synchronized (listeners) {
      if (!listeners.contains(readListener)) {
        listeners.add(readListener);
      }
    }

  }				/* addListener */

  public final void mark(final int readAheadLimit) throws IOException {
    reader.mark(readAheadLimit);
  }				/* mark */

  public final boolean markSupported() {
    return reader.markSupported();
  }				/* markSupported */

  public final int read() throws IOException {
    return reader.read();
  }				/* read */

  public final int read(final char cbuf[]) throws IOException {
    return reader.read(cbuf);
  }				/* read */

  /**
   * read() and read(char[]) go straight to the wrapped reader, so only this overload notifies; at
   * end of stream (-1) or when 0 characters arrive, nothing is reported.
   */
  public final int read(final char cbuf[], final int off, final int len) throws IOException {
    final int iCount;
    iCount = reader.read(cbuf, off, len);
    if (iCount > 0) {
      final String bufferString = new String(cbuf, off, iCount);
      final ReadListener theListeners[];
      synchronized (listeners) {
        theListeners = new ReadListener[listeners.size()];
        listeners.toArray(theListeners);
      }
      for (int x = 0; x < theListeners.length; x++) {
        theListeners[x].read(bufferString);
      }
    }
    return iCount;
  }				/* read */

  public final boolean ready() throws IOException {
    return reader.ready();
  }				/* ready */

  public final void reset() throws IOException {
    reader.reset();
  }				/* reset */

  public final long skip(final long n) throws IOException {
    return reader.skip(n);
  }				/* skip */

}
