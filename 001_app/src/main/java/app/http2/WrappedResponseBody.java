package app.http2;

import okio.BufferedSource;
import okio.RealBufferedSource;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * kind selects how content is read: 0 holds a MediaType, and any other value holds a string that
 * is parsed on each call.
 */
public final class WrappedResponseBody extends ResponseBody {

    public final long length;
    public final BufferedSource source;
    public final int kind;
    public final Object content;

    public WrappedResponseBody(Object obj, long j, BufferedSource x, int kind) {
        this.kind = kind;
        this.content = obj;
        this.length = j;
        this.source = x;
    }

    @Override
    public final long contentLength() {
        switch (kind) {
            case 0: {
                return this.length;
            }
            default: {
                return this.length;
            }
        }
    }

    @Override
    public final MediaType contentType() {
        switch (kind) {
            case 0: {
                return (MediaType) this.content;
            }
            default: {
                String str = (String) this.content;
                if (str != null) {
                    // A null string yields a null content type.
                    return MediaType.parse(str);
                }
                return null;
            }
        }
    }

    @Override
    public final BufferedSource source() {
        switch (kind) {
            case 0: {
                return this.source;
            }
            default: {
                return (RealBufferedSource) this.source;
            }
        }
    }
}
