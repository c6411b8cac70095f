package app.policy

import app.netcore.ErrorHandler
import app.netcore.NetCoreException

/**
 * The retry policies of cloud calls, picked by kind:
 * 0 never retries; 1 retries network failures only (types 2, 3); 6 (the default) retries every
 * failure on the way (network, I/O, HTTP status: types 2 to 5) but not local errors or an API
 * error envelope (types 1, 6); any other kind retries everything.
 */
class ErrorPolicies(val kind: Int) : ErrorHandler {
    override fun handleError(exception: NetCoreException): Boolean {
        return when (kind) {
            0 -> false
            1 -> exception.type == 2 || exception.type == 3
            6 -> exception.type in 2..5
            else -> true
        }
    }
}
