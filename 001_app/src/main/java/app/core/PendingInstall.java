package app.core;

/**
 * Mutable holder. Both fields stay null until they are assigned.
 */
public final class PendingInstall {
    public String label;
    public ScreenRecordTask task;
}
