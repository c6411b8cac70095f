/*
 * The same wrapper around Downloader.checkResources as CheckRef; recheck creates it to post
 * another scan for rows whose files have vanished.
 */
package download;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;

final class CheckRef2 extends FunctionReference implements Function0 {

    CheckRef2(Object obj) {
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
