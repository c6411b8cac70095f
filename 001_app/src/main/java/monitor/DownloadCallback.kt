/*
 * Routes download results back to the module that requested them, picking the owner type by mode:
 * 0 expects an UrgentManager, any other value a ScreenManager, and a mismatched owner fails the
 * cast. Errors are acted on only once no retry remains, by forgetting the URL in the owner's
 * tracking map and logging it. On success the URL is forgotten too, and for a ScreenManager every
 * config listener is told through "extra_default_downloaded" which URL finished.
 */
package monitor

import app.binding.ParcelDecoder
import app.downloader.tasks.Request
import app.job.MarkTracker
import app.runtime.BaseModule
import app.screen3.ScreenManager
import ashy.earl.downloader.data.Resource
import java.io.IOException

class DownloadCallback(val owner: BaseModule, private val mode: Int): ParcelDecoder(12) {
    override fun onError(request: Request, error: IOException, willRetry: Boolean, tracker: MarkTracker) {
        when (mode) {
            0 -> {
                // While a retry is pending, the entry is kept so the same URL is not submitted
                // again.
                if (!willRetry) {
                    (owner as UrgentManager).downloads.remove(request.url)
                    val msg = "UrgentManager~ onError, request: $request, error:$error"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("screen", null, msg, null)
                    }
                }
            }

            else -> {
                if (!willRetry) {
                    (owner as ScreenManager).resourceCache.remove(request.url)
                    val msg = "ScreenManager~ onError, request: $request, error:$error"
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logVerbose("screen", null, msg, null)
                    }
                }
            }
        }
    }

    override fun onResource(request: Request, resource: Resource, tracker: MarkTracker) {
        when (mode) {
            0 -> {
                (owner as UrgentManager).downloads.remove(request.url)
            }

            else -> {
                val screenManager = owner as ScreenManager
                // Removed before notifying, so listeners see the URL as no longer in flight.
                screenManager.resourceCache.remove(request.url)
                screenManager.configListeners.forEach { listener ->
                    listener.dispatchKeyInfo("extra_default_downloaded", request.url)
                }
            }
        }
    }
}
