package app.core;

/**
 * Mutable holder. Both fields stay null until they are assigned.
 */
public final class PendingInstall {
    public String label;
    public ScreenRecordTask task;

    /**
     * A cs section started playing ("ds_play_info"): it becomes the current label, and a record
     * task waiting for exactly that section starts now.
     */
    public void maybeStartRecord(String csId) {
        label = csId;
        if (task != null && csId != null && csId.equals(task.getLabel())) {
            task.startJob();
        }
    }
}
