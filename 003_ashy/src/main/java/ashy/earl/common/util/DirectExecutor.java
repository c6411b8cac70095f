/*
 * Executor that runs each command at once on the calling thread; INSTANCE is shared by the binding
 * code.
 */
package ashy.earl.common.util;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    public DirectExecutor() {
    }

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
