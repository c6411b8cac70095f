package app.network2

import app.netcore.NetCoreException

/** The netcore backend (the server's module or the old service) gave no answer: type 2. */
class NetworkException : NetCoreException(2, 0, "netcore backend not reachable", null)
