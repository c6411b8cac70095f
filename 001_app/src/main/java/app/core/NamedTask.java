package app.core;

import app.job.Job;

/**
 * Job identified by name whose start hook does nothing.
 */
public final class NamedTask extends Job {
    public NamedTask(String name) {
        super(name);
    }

    @Override
    public final void onStart() {}
}
