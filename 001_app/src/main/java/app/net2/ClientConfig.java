package app.net2;

import android.content.Context;

import okhttp3.OkHttpClient;
import app.util.NamedThreadFactory;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ClientConfig {
    /**
     * Five threads, shared by every config and created when this class loads.
     */
    public static final ExecutorService DEFAULT_EXECUTOR
            = Executors.newFixedThreadPool(5, new NamedThreadFactory(3));

    public ExecutorService executor;
    public Context context;
    public OkHttpClient httpClient;

    /**
     * Volatile so a URI set on one thread is seen by request threads.
     */
    public volatile URI uri;
}
