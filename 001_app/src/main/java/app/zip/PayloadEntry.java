package app.zip;

/**
 * One central directory entry of a zip. -1 marks a value not known yet; dataOffset is known once
 * the local header was read.
 */
public final class PayloadEntry {
    public String name;
    public int method = -1;
    public long compressedSize = -1L;
    public long size = -1L;
    public long localHeaderOffset = -1L;
    public long dataOffset = -1L;
    public byte[] extra;
    /** The name plus extra field length of the local header (first guessed from the directory). */
    public long variableLength;

    @Override
    public String toString() {
        return "PayloadEntry(" + name + ", method=" + method + ", size=" + size + ")";
    }
}
