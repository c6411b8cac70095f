/*
 * One immutable timing mark: its thread id, its name, and its uptime in milliseconds.
 */
package app.job;

public final class TrackMark {
    public final long threadId;
    public final String name;
    public final long time;

    public TrackMark(long threadId, long time, String name) {
        this.threadId = threadId;
        this.name = name;
        this.time = time;
    }
}
