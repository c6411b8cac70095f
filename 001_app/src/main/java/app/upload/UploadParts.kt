package app.upload

import app.netcore.LoggingRequestBody
import okhttp3.MultipartBody

/** Helpers for the parts of an upload. */
object UploadParts {
    /** The same part, its body wrapped so the logging interceptor summarizes it instead of dumping it. */
    @JvmStatic
    fun wrap(part: MultipartBody.Part, verbose: Boolean): MultipartBody.Part =
        MultipartBody.Part.create(part.headers, LoggingRequestBody(part.body, verbose))
}
