package app.request

import app.api.ApiHandler

/**
 * Request options as LookupClient, EngineBase and PackageReporter number them: 9 parses the
 * register_client reply (a UserInfo), 7 is the error policy of registering, 2 and 16 are result
 * callbacks that ignore the result, 20 gives an upload reply's data as text (upload_ds_log).
 */
class RequestOptions(kind: Int) : ApiHandler(
    when (kind) {
        9 -> 3
        20 -> 8
        else -> 7
    }
)
