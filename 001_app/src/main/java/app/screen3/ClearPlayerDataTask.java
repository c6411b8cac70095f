/*
 * When the package data removal finishes, this logs that the player data was cleared. It then
 * posts a FunctionTask to the main loop 1.5 s later; that task wraps a ConsoleIdSupplier built
 * with the same log sender and 1.
 */
package app.screen3;

import adb.PackageDataObserver;
import app.job.FunctionTask;
import app.runtime.AppGlobals;
import app.shell.LogSender;

public final class ClearPlayerDataTask extends PackageDataObserver {
    public final LogSender log;

    public ClearPlayerDataTask(LogSender logSender) {
        this.log = logSender;
    }

    @Override
    public final void onRemoveCompleted() {
        LogSender logSender = this.log;
        logSender.info("Player data cleared.");
        AppGlobals.getMainScope().postDelayed(new FunctionTask(new ConsoleIdSupplier(logSender, 1)), 1500L);
    }
}
