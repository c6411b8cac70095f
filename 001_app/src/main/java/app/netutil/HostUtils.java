package app.netutil;

import java.util.regex.Pattern;

/** Host name helpers. */
public final class HostUtils {
    private static final Pattern IPV4 = Pattern.compile("^(\\d{1,3})(\\.\\d{1,3}){3}$");

    private HostUtils() {
    }

    /** True for an IPv4 literal, or an IPv6 literal (with or without brackets). */
    public static boolean isIpHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (IPV4.matcher(host).matches()) {
            return true;
        }
        String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return h.indexOf(':') >= 0 && h.matches("[0-9a-fA-F:.%a-zA-Z0-9]+");
    }
}
