package app.records;

/**
 * A record offered to a RecordFilter.
 */
public class Packet {
}
