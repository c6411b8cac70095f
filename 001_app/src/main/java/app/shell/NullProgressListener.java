package app.shell;

/**
 * Never reads file, so the shared instance works while file is unset.
 */
public final class NullProgressListener extends ProgressReporter {
    public NullProgressListener(int interval) {
        super(interval);
    }

    @Override
    public void onProgress(long done, long total, long file) {
        // DO NOTHING
    }

    @Override
    public void addBytes(int delta) {
        // DO NOTHING
    }
}
