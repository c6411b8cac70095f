package app.paths;

import java.io.File;

/**
 * Adds no state or behaviour of its own beyond kotlin.io.FileSystemException's constructor.
 */
public final class FileEntry extends kotlin.io.FileSystemException {

    public FileEntry(File c, File file, String name)
    {
        super(c, file, name);
    }
}
