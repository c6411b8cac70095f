package app.filter;

import app.records.Packet;

/**
 * Says whether a record is one the holder handles.
 */
public interface RecordFilter {
    boolean isSupportedRecord(Packet record);
}
