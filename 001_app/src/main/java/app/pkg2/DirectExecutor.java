/*
 * Executor that runs each command synchronously on the calling thread, shared through a single
 * instance.
 */
package app.pkg2;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
