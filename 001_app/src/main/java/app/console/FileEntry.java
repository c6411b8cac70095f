package app.console;

/**
 * Mutable name and size pair; size starts at 0 and name at null.
 */
public final class FileEntry {
    public String name;
    public long size;

}
