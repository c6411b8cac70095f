package app.color;

import java.io.IOException;

/** One DNS server of the recovery app. */
public interface FontFamily {
    ColorMath resolve(String domain, int timeoutMillis) throws IOException;
}
