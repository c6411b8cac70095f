package app.openapi;

import adb.PackageDeleteObserver;
import android.os.Bundle;
import app.util4.Closer;
import kotlin.Pair;
import openbridge.ipc.ResultReceiver;
import openbridge.ipc.ResultStub;

public final class DeleteCallback extends PackageDeleteObserver {
    public final String tag;
    public final ServiceApi logger;
    public final ResultStub callback;

    public DeleteCallback(final ServiceApi logger, final String tag, final ResultStub callback) {
        this.logger = logger;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public final void onPackageDeleteResult(final int n, final String s, final String s2) {
        final ResultStub callback = this.callback;
        final String tag = this.tag;
        final OpenApiBase openApiBase = this.logger;
        Bundle createBundle;
        String message;
        // Result code 1 counts as success. Any other code is logged with the third argument, and
        // the reply carries a bundle holding that code.
        if (n != 1) {
            openApiBase.log(tag + ": delete failed, code: " + n + ", msg: " + s2, null);
            createBundle = Closer.bundleOf(new Pair("code", n));
            message = s2;
        }
        else {
            openApiBase.log(tag + ": delete succeed", null);
            createBundle = null;
            message = null;
        }
        ((ResultReceiver)callback).reply(createBundle, message);
    }
}
