package app.cache;

/**
 * The ART profile format versions by platform level (androidx.profileinstaller's ProfileVersion,
 * whose constants are package-private there): 001 for N, 005 for O, 009 for O MR1, 010 for P,
 * 015 for S; each a 3-digit version and a NUL.
 */
public final class SigUtils {
    public static final byte[] VERSION_API_24 = {'0', '0', '1', 0};
    public static final byte[] VERSION_API_26 = {'0', '0', '5', 0};
    public static final byte[] VERSION_API_27 = {'0', '0', '9', 0};
    public static final byte[] VERSION_API_28 = {'0', '1', '0', 0};
    public static final byte[] VERSION_API_31 = {'0', '1', '5', 0};

    private SigUtils() {
    }
}
