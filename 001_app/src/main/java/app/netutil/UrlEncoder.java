package app.netutil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Percent-encoding of URL parts (RFC 3986: space is %20, '*' is %2A, '~' stays). */
public final class UrlEncoder {
    private UrlEncoder() {
    }

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
