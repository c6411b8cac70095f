package app.downloader.tasks;

import java.io.IOException;

import app.job.MarkTracker;
import ashy.earl.downloader.data.Resource;

/**
 * Callbacks of one submitted request, all on the main loop. willRetry in onError is true while
 * another attempt is scheduled and false once the download gave up. A finished download reaches
 * onLoaded, which goes to onFinish and from there to onResource; a listener overrides the one it
 * needs.
 */
public interface DownloadListener {
    default void onStart(Request request) {
    }

    default void onProgress(Request request, long current, long total) {
    }

    default void onError(Request request, IOException error, boolean willRetry, MarkTracker tracker) {
    }

    default void onLoaded(Request request, Resource resource, MarkTracker tracker) {
        onFinish(request, resource, tracker);
    }

    default void onFinish(Request request, Resource resource, MarkTracker tracker) {
        onResource(request, resource, tracker);
    }

    default void onResource(Request request, Resource resource, MarkTracker tracker) {
    }
}
