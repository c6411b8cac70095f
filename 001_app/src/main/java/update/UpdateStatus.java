package update;

/**
 * update_engine's status codes (android.os.UpdateEngine.UpdateStatusConstants) and their names.
 */
public final class UpdateStatus {
    private static final String[] NAMES = {
            "IDLE", "CHECKING_FOR_UPDATE", "UPDATE_AVAILABLE", "DOWNLOADING", "VERIFYING",
            "FINALIZING", "UPDATED_NEED_REBOOT", "REPORTING_ERROR_EVENT", "ATTEMPTING_ROLLBACK",
            "DISABLED",
    };

    private UpdateStatus() {
    }

    public static String toName(int status) {
        return status >= 0 && status < NAMES.length ? NAMES[status] : "UNKNOWN-" + status;
    }
}
