/*
 * Bit flags for which host traffic to log, with helpers that test single bits and turn a set into
 * text; FLAG_ALL is the OR of the three bits, 1|2|4 = 7.
 */
package ashy.earl.valberen;

import androidx.annotation.Keep;

@Keep
public class Debug {
    public static final int FLAG_ALL = 7;
    public static final int FLAG_DISABLE = 0;
    public static final int FLAG_LOG_CALLBACK = 4;
    public static final int FLAG_LOG_HOST_REQUEST = 1;
    public static final int FLAG_LOG_HOST_RESPONSE = 2;

    @Keep
    public static boolean logHostAll(int flags) {
        // True only when all three bits are set, e.g. for 7 or 15, but false for 3.
        return (flags & 2) != 0 && (flags & 1) != 0 && (flags & 4) != 0;
    }

    @Keep
    public static boolean logHostCallback(int flags) {
        return (flags & 4) != 0;
    }

    @Keep
    public static boolean logHostRequest(int flags) {
        return (flags & 1) != 0;
    }

    @Keep
    public static boolean logHostResponse(int flags) {
        return (flags & 2) != 0;
    }

    @Keep
    public static String flagToString(int flags) {
        // Zero and every negative value print as disabled, even though a negative int has bits
        // set.
        if (flags == 0 || flags < 0) {
            return "disabled";
        }
        StringBuilder sb = new StringBuilder();
        if ((flags & 1) != 0) {
            sb.append("host-request, ");
        }
        if ((flags & 2) != 0) {
            sb.append("host-response, ");
        }
        if ((flags & 4) != 0) {
            sb.append("callback, ");
        }
        // Strips the trailing comma and space after the last label, so 5 gives host-request,
        // callback; a positive value with none of the three bits, such as 8, returns an empty
        // string.
        if (sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }
}
