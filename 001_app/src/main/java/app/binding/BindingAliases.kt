package app.binding

// Other names the callers use for the binding classes of this package.
typealias PairArgTask = BoundFunction
typealias ResultCallback = BoundFunction

// The logging facade lives on ParcelDecoder's companion.
typealias Logs = ParcelDecoder
