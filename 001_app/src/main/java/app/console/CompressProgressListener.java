package app.console;

import app.shell.ProgressReporter;
import app.pkg2.AppUtils;
import app.util.StringFormat;

public final class CompressProgressListener extends ProgressReporter {
    public final CompressCommand host;

    public CompressProgressListener(CompressCommand compressCommand) {
        super(2000);
        this.host = compressCommand;

    }

    @Override
    public final void onProgress(long done, long total, long bytesInBatch) {
        String ds = AppUtils.formatSize(done);
        String ts = AppUtils.formatSize(total);
        // Whole-number percentage, so total must be non-zero. For example, done 512 and total 2048
        // give 25.
        long progress = (done * 100) / total;

        String size = AppUtils.formatSize(bytesInBatch);

        host.context.info(StringFormat.format(
                new StringBuilder("Compress progress: ").append(progress).append("%(").append(ds),
                "/", ts,
                ") - ", size
        ));
    }

}
