package app.func

import app.core.UidPackageCache

/**
 * Initializer of a lazily created shared instance, picked by kind (the callers wrap it in lazy):
 * 9 the UidPackageCache.
 */
class StaticInit(val kind: Int) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            9 -> UidPackageCache()
            else -> throw IllegalArgumentException("unknown init kind $kind")
        }
}
