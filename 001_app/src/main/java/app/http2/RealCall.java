package app.http2;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import chain.InterceptorEntry;
import chain.RealChain;
import dispatch.Dispatcher;
import interceptors.BuiltInInterceptor;
import okhttp3.internal.Util;
import platform.Clock;
import transmit.Transmitter;

/**
 * A single HTTP exchange; each instance may be started only once, by execute or enqueue.
 */
public final class RealCall implements Call {

    public boolean executed;

    public final HttpClient client;
    public final NtpManager originalRequest;
    public Transmitter transmitter;

    public RealCall(HttpClient client, NtpManager originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
    }

    public final void cancel() {
        this.transmitter.cancel();
    }

    public final void enqueue() {
        // The flag is checked and set under the lock so two threads cannot both start the call.
        synchronized (this) {
            if (executed) {
                throw new IllegalStateException("Already Executed");
            }
            executed = true;
        }
        Transmitter transmitter2 = this.transmitter;
        transmitter2.getClass();
        // Start time and callStart are recorded before the call is handed to the dispatcher.
        transmitter2.callStartTime = Clock.SYSTEM.nanoTime();
        transmitter2.eventListener.callStart(transmitter2.call);
        client.dispatcher.enqueue(new AsyncCallRunnable(this));
    }

    public final HttpResponse execute() throws IOException {
        synchronized (this) {
            if (executed) {
                throw new IllegalStateException("Already Executed");
            }
            executed = true;
        }
        // The synchronous path starts the timeout here; the async path does so in
        // AsyncCallRunnable.execute.
        this.transmitter.timeout.enter();
        Transmitter transmitter2 = this.transmitter;
        transmitter2.getClass();
        transmitter2.callStartTime = Clock.SYSTEM.nanoTime();
        transmitter2.eventListener.callStart(transmitter2.call);
        try {
            client.dispatcher.executed(this);
            return getResponseWithInterceptorChain();
        } finally {
            Dispatcher dispatcher = client.dispatcher;
            dispatcher.finished((ArrayDeque) dispatcher.runningSyncCalls, this);
        }
    }

    @Override
    public final Object clone() {
        // A clone is a fresh, unexecuted call for the same client and request.
        NtpManager request = originalRequest;
        return newRealCall(client, request);
    }

    public final HttpResponse getResponseWithInterceptorChain() throws IOException {
        // Order is fixed: client interceptors, the two InterceptorEntry stages, built-ins 0 and 1,
        // client network interceptors, and built-in 2 at the end.
        ArrayList arrayList = new ArrayList();
        HttpClient httpClient = client;
        arrayList.addAll(httpClient.interceptors);
        InterceptorEntry realInterceptorChain = new InterceptorEntry(1, httpClient);
        arrayList.add(realInterceptorChain);

        InterceptorEntry c = new InterceptorEntry(0, httpClient.cookieJar);
        arrayList.add(c);

        BuiltInInterceptor cacheInterceptor = new BuiltInInterceptor(
                0);
        arrayList.add(cacheInterceptor);
        BuiltInInterceptor connectInterceptor = new BuiltInInterceptor(
                1);
        arrayList.add(connectInterceptor);
        List networkInterceptors = httpClient.networkInterceptors;
        arrayList.addAll(networkInterceptors);
        BuiltInInterceptor callServerInterceptor = new BuiltInInterceptor(
                2);
        arrayList.add(callServerInterceptor);
        // The chain starts at index 0 and uses the client's connect, read and write timeouts.
        RealChain realInterceptorChain2 = new RealChain(arrayList, transmitter, null, 0, originalRequest, this, httpClient.connectTimeout,
                httpClient.readTimeout, httpClient.writeTimeout);
        boolean failureReported = false;
        HttpResponse proceed;
        try {
            try {
                NtpManager request = originalRequest;
                proceed = realInterceptorChain2.proceed(request);
                // If the call was cancelled while the chain ran, its response is closed and an
                // IOException is raised.
                if (transmitter.isCanceled()) {
                    Util.closeQuietly(proceed);
                    throw new IOException("Canceled");
                }
            } catch (IOException e) {
                // Records that callFailed already ran, so the outer handler does not report this
                // failure twice.
                failureReported = true;
                throw transmitter.callFailed(e);
            }
        } catch (Throwable th) {
            if (!failureReported) {
                transmitter.callFailed(null);
            }
            throw th;
        }
        // Success also calls callFailed with null, as the non-IO failure path does.
        transmitter.callFailed(null);
        return proceed;
    }


    public static RealCall newRealCall(HttpClient httpClient, NtpManager request) {
        RealCall realCall2 = new RealCall(httpClient, request);
        // Calls made here get their transmitter; the bare constructor leaves it null.
        realCall2.transmitter = new Transmitter(httpClient, realCall2);
        return realCall2;
    }

}
