/*
 * Immutable value pairing a client's version with its uid, attached as the cookie when a screen
 * callback is registered. Equality and hash both use the two fields.
 */
package app.screen3;

public final class CallbackCookie {
    public final int uid;
    public final int version;

    /**
     * The first argument is the version and the second is the uid. Example hash: version 2 and uid
     * 10001 give 2 * 31 + 10001 = 10063.
     */
    public CallbackCookie(int i, int i2) {
        this.version = i;
        this.uid = i2;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CallbackCookie)) {
            return false;
        }
        CallbackCookie cookie = (CallbackCookie) other;
        return version == cookie.version && uid == cookie.uid;
    }

    public final int hashCode() {
        return (version * 31) + uid;
    }

    public final String toString() {
        return "CallbackCookie(version=" + version + ", uid=" + uid + ")";
    }
}
