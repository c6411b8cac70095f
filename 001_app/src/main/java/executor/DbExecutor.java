package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread that Room's queries and transactions of the report database run on, so database
 * work never overlaps.
 */
public final class DbExecutor implements Executor {
    public static final DbExecutor INSTANCE = new DbExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "report-db");
        thread.setDaemon(true);
        return thread;
    });

    private DbExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
