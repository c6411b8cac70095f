/*
 * Adapts LoadJob.findExistingResource to a one-argument function from url to the stored Resource2,
 * or null when nothing usable exists, so doRun can run it on the worker handler through a
 * DeferredBuilder.
 */
package download;

import cache.Resource2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

final class CheckAndGetResourceRef extends FunctionReference implements Function1 {

    CheckAndGetResourceRef(Object obj) {
        super(1, obj, Downloader.LoadJob.class, "checkAndGetResource", "checkAndGetResource(Ljava/lang/String;)Lashy/earl/downloader/data/Resource;", 0);
    }

    @Override
    public Object invoke(Object obj) {
        return run((String) obj);
    }

    public final Resource2 run(String str) {
        // Rejects a null url before delegating to the LoadJob given at construction.
        Intrinsics.checkNotNullParameter(str, "p0");
        return Downloader.LoadJob.access$checkAndGetResource((Downloader.LoadJob) this.receiver, str);
    }
}
