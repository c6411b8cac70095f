package app.core

import android.content.pm.PackageManager
import android.util.SparseArray
import app.network2.Version
import app.func.StaticInit
import app.runtime.AppGlobals
import app.util4.ByteUtils

class UidPackageCache {
    val packageManager: PackageManager = AppGlobals.getAppContext().packageManager
    val uidNames = SparseArray<String>()
    val versionCache = SparseArray<Version>()

    /**
     * Both methods are synchronized because SparseArray is not thread-safe.
     */
    @Synchronized
    fun getPackageName(uid: Int): String {
        val name = uidNames.get(uid)
        if (name != null) return name

        val resolved = packageManager.getNameForUid(uid)
        uidNames.put(uid, resolved)
        return resolved!!
    }

    @Synchronized
    fun getVersion(uid: Int): Version {
        val cached = versionCache.get(uid)
        if (cached != null) return cached

        val packageName = getPackageName(uid)
        val version = try {
            val info = packageManager.getPackageInfo(packageName, 0)
            ByteUtils.parsePathData(info.versionName)
        } catch (_: PackageManager.NameNotFoundException) {
            // A missing package returns EMPTY without caching it, so later calls look it up again.
            return Version.EMPTY
        }

        versionCache.put(uid, version)
        return version
    }

    companion object {
        val sharedConfig = lazy(StaticInit(9))
    }
}
