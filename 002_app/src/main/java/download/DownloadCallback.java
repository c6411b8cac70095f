/*
 * Wraps NetworkLoader's download routine as a one-argument Kotlin function. invoke casts its
 * argument to DownloadTask.RequestInfo, runs the bound loader's download through
 * NetworkLoader.runDownload, and returns Unit.
 */
package download;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class DownloadCallback
    extends FunctionReferenceImpl
    implements Function1 {

    DownloadCallback(final Object o) {
        // The bound receiver o is cast to NetworkLoader in invoke. Any other receiver type fails
        // there with ClassCastException.
        super(1, o, NetworkLoader.class, "downloadImpl", "downloadImpl(Lashy/earl/downloader/Loader$RequestInfo;)V", 0);
    }

    @Override
    public Object invoke(final Object requestInfo) {
        this.invoke((DownloadTask.RequestInfo) requestInfo);
        return Unit.INSTANCE;
    }

    public void invoke(final DownloadTask.RequestInfo p0) {
        NetworkLoader.runDownload((NetworkLoader) this.receiver, p0);
    }

}
