package app.net2;

import okhttp3.Response;

/**
 * Carries a response payload and its length on top of the base headers.
 */
public final class ApiRequest extends RequestBase {
    public int payloadLength;
    public Response payload;
}
