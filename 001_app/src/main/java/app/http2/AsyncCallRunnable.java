package app.http2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

import dispatch.Dispatcher;
import internal.NamedRunnable;
import okhttp3.internal.Util;

/**
 * Runs an enqueued call on a dispatcher thread and reports completion back to the dispatcher.
 */
public final class AsyncCallRunnable extends NamedRunnable {

    public volatile AtomicInteger asyncCallsPerHost;

    public final RealCall call;

    public AsyncCallRunnable(RealCall realCall) {
        super("OkHttp %s", realCall.originalRequest.url.redact());
        // The per-host counter starts at 0 and is decremented once when execution ends.
        this.asyncCallsPerHost = new AtomicInteger(0);
        this.call = realCall;
    }

    @Override
    public final void execute() {
        RealCall call = this.call;
        // The async path starts the call's timeout here, before the chain runs.
        call.transmitter.timeout.enter();
        boolean isSuccess = false;
        try {
            try {
                HttpResponse response = call.getResponseWithInterceptorChain();
                isSuccess = true;
                // No response callback is attached, so the response is closed here.
                Util.closeQuietly(response);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Throwable t) {
                call.cancel();
                if (!isSuccess) {
                    new IOException("canceled due to " + t).addSuppressed(t);
                    throw t;
                }
                throw t;
            }
        } finally {
            // This runs on every exit path, so the counter and the dispatcher's running queue stay
            // accurate.
            Dispatcher dispatcher = call.client.dispatcher;
            dispatcher.getClass();
            asyncCallsPerHost.decrementAndGet();
            dispatcher.finished((ArrayDeque) dispatcher.runningAsyncCalls, this);
        }
    }
}
