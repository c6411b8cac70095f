package app.netutil;

import java.util.LinkedHashMap;

/** The headers of a request, in the order they were added. */
public final class HeaderMap extends LinkedHashMap<String, String> {
}
