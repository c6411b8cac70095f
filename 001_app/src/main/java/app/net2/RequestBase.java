package app.net2;

import app.netutil.HeaderMap;

import java.io.InputStream;

public abstract class RequestBase {
    public final HeaderMap headers = new HeaderMap();

    /**
     * Final so subclasses cannot change it; it only stores into headers.
     */
    public final void addHeader(String key, String value) { 
        headers.put(key, value);
    }

    public InputStream stream;
    public long contentLength;
}
