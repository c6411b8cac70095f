/*
 * Wraps Config.networkLoopUseless as a task that scheduleQuit posts with a 100-second delay; the
 * task quits the dispatch thread only if that quit is still armed.
 */
package download;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;

final class NetworkLoopUselessRef extends FunctionReference implements Function0 {

    NetworkLoopUselessRef(Object obj) {
        super(0, obj, Downloader.Config.class, "networkLoopUseless", "networkLoopUseless()V", 0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        Downloader.Config.access$networkLoopUseless((Downloader.Config) this.receiver);
    }
}
