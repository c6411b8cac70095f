package dorsazo.client

/**
 * A server module could not be reached: status 1 the server can't be bound, 2 it is disabled,
 * 3 it is not installed, 4 no module in time (or asked on the main loop). The message ends with
 * the status, which NetCoreException.fromStatus reads back.
 */
class RemoteServiceException(@JvmField val status: Int) : Exception("server module unavailable, status $status")
