/*
 * Maps a uid to a package name through PackageManager, caching results in a SparseArray under one
 * lock, so repeat lookups are served from the cache.
 */
package app.media;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import app.runtime.AppGlobals;

public abstract class PackageNameCache {
    public static final SparseArray uidPackageCache = new SparseArray();
    /**
     * Resolved at class load, so AppGlobals must already have an app context when this class is
     * first used.
     */
    public static final PackageManager packageManager = AppGlobals.getAppContext().getPackageManager();
    public static final Object lock = new Object();

    static {
        new SparseArray();
    }

    public static String getPackageNameForUid(int uid) {
        synchronized (lock) {
            String temp = (String) uidPackageCache.get(uid);
            if (TextUtils.isEmpty(temp)) {
                String[] packNames = packageManager.getPackagesForUid(uid);
                // An empty result caches "unknown" too, so that uid is not queried again; when
                // several packages share the uid, the first one is kept.
                if (packNames == null || packNames.length == 0) {
                    uidPackageCache.put(uid, "unknown");
                    return "unknown";
                }
                uidPackageCache.put(uid, packNames[0]);
                return packNames[0];
            } else {
                return temp;
            }
        }
    }
}
