/*
 * Adapts LoadJob.didGotResource to a two-argument callback for the lookup deferred in doRun,
 * receiving the Resource2 found (null means download afresh) and a Throwable that didGotResource
 * rethrows when non-null.
 */
package download;

import cache.Resource2;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReference;

final class DidGotResourceRef extends FunctionReference implements Function2 {

    DidGotResourceRef(Object obj) {
        super(2, obj, Downloader.LoadJob.class, "didGotResource", "didGotResource(Lashy/earl/downloader/data/Resource;Ljava/lang/Throwable;)V", 0);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        run((Resource2) obj, (Throwable) obj2);
        return Unit.INSTANCE;
    }

    public final void run(Resource2 resource, Throwable th) {
        Downloader.LoadJob.access$didGotResource((Downloader.LoadJob) this.receiver, resource, th);
    }
}
