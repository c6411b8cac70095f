package app.cache;

import java.util.concurrent.Executor;

import app.bridge3.ServiceRegistry;

public final class DirectExecutor implements Executor {

    // 0 runs tasks on the calling thread, anything else hands them to the shared registry's executor.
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
            ServiceRegistry registry;
            // Creates the shared registry on first use. The second check inside the lock stops two
            // threads from both creating one.
            if (ServiceRegistry.instance != null) {
                registry = ServiceRegistry.instance;
            } else {
                synchronized (ServiceRegistry.class) {
                    if (ServiceRegistry.instance == null) {
                        ServiceRegistry.instance = new ServiceRegistry();
                    }
                }
                registry = ServiceRegistry.instance;
            }
            registry.executorHolder.executor.execute(command);
        }
    }
}
