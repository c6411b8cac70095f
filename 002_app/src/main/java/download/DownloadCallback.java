package download;

import z.t_2;

/**
 * Adapts downloadImpl to a one-argument function: it casts the argument to RequestInfo and
 * discards the result.
 */
final class DownloadCallback
    extends J.j_2
    implements I.l_2 {

    DownloadCallback(final Object o) {
        super(1, o, NetworkLoader.class, "downloadImpl", "downloadImpl(Lashy/earl/downloader/Loader$RequestInfo;)V", 0);
    }

    @Override
    public Object f(final Object requestInfo) {
        this.invoke((DownloadTask.RequestInfo) requestInfo);
        return t_2.a;
    }

    public void invoke(final DownloadTask.RequestInfo p0) {
        NetworkLoader.runDownload((NetworkLoader) this.b, p0);
    }

}
