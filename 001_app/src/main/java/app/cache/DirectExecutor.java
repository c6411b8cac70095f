package app.cache;

import java.util.concurrent.Executor;

import androidx.arch.core.executor.ArchTaskExecutor;

public final class DirectExecutor implements Executor {

    // 0 runs tasks on the calling thread, anything else hands them to the shared disk-IO executor.
    public final int type;

    public DirectExecutor(int type) {
        this.type = type;
    }

    @Override
    public final void execute(Runnable command) {
        // Runs on the calling thread, so an exception from the task reaches the caller of execute.
        if (type == 0) {
            command.run();
        } else {
            // The shared disk-IO pool of androidx's ArchTaskExecutor, created on first use.
            ArchTaskExecutor.getInstance().executeOnDiskIO(command);
        }
    }
}
