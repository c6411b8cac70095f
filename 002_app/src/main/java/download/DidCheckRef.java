/*
 * Wraps Downloader.start as a task; checkResources posts it to the main handler after its scan,
 * and only then can pump begin moving queued jobs.
 */
package download;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;

final class DidCheckRef extends FunctionReference implements Function0 {

    DidCheckRef(Object obj) {
        super(0, obj, Downloader.class, "didCheck", "didCheck()V", 0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        Downloader.access$didCheck((Downloader) this.receiver);
    }
}
