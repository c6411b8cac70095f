package ipc;

import android.os.ParcelFileDescriptor;

/**
 * Reads a descriptor handed over by the shell service and closes it with the stream.
 */
public class ParcelFileInput extends ParcelFileDescriptor.AutoCloseInputStream {
    public ParcelFileInput(ParcelFileDescriptor descriptor) {
        super(descriptor);
    }
}
