/*
 * Adapts LoadJob.didFinishLoad to a two-argument callback taking the finished Resource2 and a
 * possible Throwable; onError attaches it to the deferred finishLoad step, and didFinishLoad
 * rethrows the Throwable when present.
 */
package download;

import cache.Resource2;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReference;

final class DidFinishLoadRef extends FunctionReference implements Function2 {

    DidFinishLoadRef(Object obj) {
        super(2, obj, Downloader.LoadJob.class, "didFinishLoad", "didFinishLoad(Lashy/earl/downloader/data/Resource;Ljava/lang/Throwable;)V", 0);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        run((Resource2) obj, (Throwable) obj2);
        return Unit.INSTANCE;
    }

    public final void run(Resource2 resource, Throwable th) {
        Downloader.LoadJob.access$didFinishLoad((Downloader.LoadJob) this.receiver, resource, th);
    }
}
