/*
 * Opens named files as descriptors, with separate prepare and teardown hooks.
 */
package app.screen2;

import android.os.ParcelFileDescriptor;

public interface FileSource {
    void prepare();

    ParcelFileDescriptor openFile(String filename);

    void teardown();
}
