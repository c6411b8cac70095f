package app.net2;

import app.http2.HttpResponse;

/**
 * Carries a response payload and its length on top of the base headers.
 */
public final class ApiRequest extends RequestBase {
    public int payloadLength;
    public HttpResponse payload;
}
