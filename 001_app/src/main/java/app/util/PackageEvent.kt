package app.util

/**
 * One package broadcast: flags says what happened (1 added, 4 replaced, 8 removed, 16 fully
 * removed, 32 changed, 64 data cleared) and pkgName which package.
 */
class PackageEvent(@JvmField val flags: Int, @JvmField val pkgName: String?) {
    override fun toString(): String = "PackageEvent(flags=$flags, pkg=$pkgName)"
}
