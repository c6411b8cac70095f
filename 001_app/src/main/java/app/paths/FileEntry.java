package app.paths;

import java.io.File;

/**
 * Adds no state or behaviour of its own beyond FieldTarget's constructor.
 */
public final class FileEntry extends FieldTarget {

    public FileEntry(File c, File file, String name)
    {
        super(c, file, name);
    }
}
