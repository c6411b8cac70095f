/*
 * Holds a byte array, an integer type and a compressed flag, all fixed at construction.
 */
package app.cache;

public final class Payload {
    public final int type;
    public final byte[] bytes;
    public final boolean compressed;

    public Payload(boolean compressed, int type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
        this.compressed = compressed;
    }
}
