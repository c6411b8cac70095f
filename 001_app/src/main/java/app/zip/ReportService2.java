package app.zip;

/**
 * The zip end of central directory record: comment length, entry count and where the central
 * directory starts.
 */
public final class ReportService2 {
    public final int commentLength;
    public final long entryCount;
    public final long cdOffset;

    public ReportService2(int commentLength, long entryCount, long cdOffset) {
        this.commentLength = commentLength;
        this.entryCount = entryCount;
        this.cdOffset = cdOffset;
    }
}
