package app.lang

/**
 * A value made by initializer on first use, once, under a lock (kotlin's lazy); untyped, so
 * callers cast what value gives.
 */
class LazyValue(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)
