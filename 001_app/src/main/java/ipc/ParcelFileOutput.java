package ipc;

import android.os.ParcelFileDescriptor;

/**
 * Writes to a descriptor handed over by the shell service and closes it with the stream.
 */
public class ParcelFileOutput extends ParcelFileDescriptor.AutoCloseOutputStream {
    public ParcelFileOutput(ParcelFileDescriptor descriptor) {
        super(descriptor);
    }
}
