package app.util;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import java.util.concurrent.ExecutorService;

/**
 * Holds an unstable client for one URI. The client may be null when no provider answers, so
 * release checks for null.
 */
public final class ProviderClientHolder {

    public final int kind;
    public final ContentProviderClient provider;

    public ProviderClientHolder(Context context, Uri uri, int kind) {
        this.kind = kind;
        // Every kind acquires the client the same way; kind matters only in release.
        switch (kind) {
            default:
                this.provider = context.getContentResolver().acquireUnstableContentProviderClient(uri);
                break;
            case 1:
                this.provider = context.getContentResolver().acquireUnstableContentProviderClient(uri);
                break;

        }
    }

    public final void release() {
        switch (kind) {
            // Kind 0 releases the client directly.
            case 0:
                if (this.provider != null) {
                    this.provider.release();
                }
                return;
            default:
                if (this.provider != null) {
                    // Other kinds prefer close(). A checked exception from close is rethrown
                    // without being wrapped.
                    if (this.provider instanceof AutoCloseable) {
                        try {
                            ((AutoCloseable) this.provider).close();
                        } catch (Exception error) {
                            throw ProviderClientHolder.<RuntimeException>sneakyThrow(error);
                        }
                    } else if (this.provider instanceof ExecutorService) {
                        NetworkUtils.shutdownAndAwait((ExecutorService)this.provider);
                    } else {
                        this.provider.release();
                    }
                }

        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
