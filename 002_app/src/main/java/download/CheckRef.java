/*
 * Wraps Downloader.checkResources as a no-argument task; setup posts it to the worker handler, and
 * invoke returns Unit once the scan has run.
 */
package download;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;

final class CheckRef extends FunctionReference implements Function0 {

    CheckRef(Object obj) {
        super(0, obj, Downloader.class, "check", "check()V", 0);
    }

    @Override
    public Object invoke() {
        run();
        return Unit.INSTANCE;
    }

    public final void run() {
        Downloader.access$check((Downloader) this.receiver);
    }
}
