/*
 * Fixed-capacity FIFO of HDMI records. Adding beyond capacity drops the oldest, and
 * getRecentRecords prints the newest entries first, one per CRLF line.
 */
package monitor;

import java.util.LinkedList;

public final class HdmiRecordQueue {
    public final int capacity;
    public final LinkedList records = new LinkedList<>();

    public final String getRecentRecords(int listSize) {
        if (listSize <= 0) {
            return String.valueOf("paramter Count =0 \r\n");
        }
        LinkedList<HdmiRecord> stringList = records;
        if (stringList.size() == 0) {
            return String.valueOf("No Hdmi Records\r\n");
        }
        // For example, 5 records and listSize 2 give startIndex 3, so the loop prints index 4 and
        // then 3. A listSize of 5 or more prints all five, newest first.
        int startIndex = listSize >= stringList.size() ? 0 : stringList.size() - listSize;
        StringBuilder sb = new StringBuilder("\r\n");
        for (int i = stringList.size(); i > startIndex; i--) {
            sb.append(stringList.get(i - 1).toString());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public HdmiRecordQueue(int capacity2) {
        this.capacity = capacity2;
    }

    public final void addRecord(HdmiRecord record) {
        LinkedList<HdmiRecord> list = records;
        // Evicts at most one entry per add, which keeps the size at or below a positive capacity.
        if (list.size() >= capacity) {
            list.poll();
        }
        list.offer(record);
    }
}
