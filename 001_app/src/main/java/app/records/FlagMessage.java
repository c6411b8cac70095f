package app.records;

/**
 * A record carrying flag bits.
 */
public class FlagMessage extends Packet {
    public int flags;

    public FlagMessage(int flags) {
        this.flags = flags;
    }
}
