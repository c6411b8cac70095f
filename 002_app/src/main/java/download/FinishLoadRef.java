/*
 * Adapts LoadJob.finishLoad to a one-argument function. onError hands it the current resource so
 * the worker handler can rename the "_tmp" file and save the row, and the result then goes to
 * DidFinishLoadRef.
 */
package download;

import cache.Resource2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

final class FinishLoadRef extends FunctionReference implements Function1 {

    FinishLoadRef(Object obj) {
        super(1, obj, Downloader.LoadJob.class, "finishLoad", "finishLoad(Lashy/earl/downloader/data/Resource;)Lashy/earl/downloader/data/Resource;", 0);
    }

    @Override
    public Object invoke(Object obj) {
        return run((Resource2) obj);
    }

    public final Resource2 run(Resource2 resource) {
        Intrinsics.checkNotNullParameter(resource, "p0");
        return Downloader.LoadJob.access$finishLoad((Downloader.LoadJob) this.receiver, resource);
    }
}
