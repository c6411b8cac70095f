package app.netcore

/** Holds the [NetCore] for the time-sync side of it. */
class ServiceHolder(@JvmField val netCore: NetCore)
