/*
 * IOException that wraps a cause and keeps a reference to an owner object.
 */
package app.im;

import java.io.IOException;

public final class WrappedIoException extends IOException {
    public final Object owner;

    public WrappedIoException(Object owner, Throwable cause) {
        super(cause);
        this.owner = owner;
    }
}
