package app.data

import android.os.Parcel
import android.os.Parcelable
import com.dorsazo.data.Timerange
import dorsazo.client.SafeParcelable

/**
 * One package update to install (type 1 app apk, 2 H5 zip, 3 rom): where it comes from, its
 * expected md5, when it may be installed and who asked for it (requestBy "server" or
 * "manual-<package>"). path is the downloaded file, set once the download finished.
 * In a parcel every field is written under its id 1 to 15 (ParcelCreator kind 25 reads it back).
 */
data class ApkInfo(
    val pkg: String = "",
    val name: String = "",
    val type: Int = 1,
    var path: String = "",
    val url: String = "",
    val from: String = "",
    val version: String = "",
    val md5: String = "",
    val size: Long = 0L,
    val versionCode: Int = 1,
    val patch: String = "",
    val timeranges: List<Timerange> = emptyList(),
    val updateWhenUnbind: Boolean = false,
    val forceUpdate: Boolean = false,
    val requestBy: String = "server",
) : SafeParcelable() {

    /**
     * A local package file: type, version code, size, package name, url, path, md5, source and
     * version name; null strings become "".
     */
    constructor(
        type: Int, versionCode: Int, size: Long, pkg: String, url: String?, path: String,
        md5: String?, from: String?, version: String?, updateWhenUnbind: Boolean, forceUpdate: Boolean,
    ) : this(
        pkg = pkg, type = type, path = path, url = url ?: "", from = from ?: "", version = version ?: "",
        md5 = md5 ?: "", size = size, versionCode = versionCode, updateWhenUnbind = updateWhenUnbind,
        forceUpdate = forceUpdate,
    )

    val packageName: String
        get() = pkg

    val pkgName: String
        get() = pkg

    val kind: Int
        get() = type

    val filePath: String
        get() = path

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            val start = app.binding.ParcelDecoder.beginObjectHeader(this, 20293)
            writeSafeString(1, pkg)
            writeSafeString(2, name)
            writeSafeInt(3, type)
            writeSafeString(4, path)
            writeSafeString(5, url)
            writeSafeString(6, from)
            writeSafeString(7, version)
            writeSafeString(8, md5)
            writeSafeLong(9, size)
            writeSafeInt(10, versionCode)
            writeSafeString(11, patch)
            writeSafeParcelableList(12, timeranges)
            writeSafeBoolean(13, updateWhenUnbind)
            writeSafeBoolean(14, forceUpdate)
            writeSafeString(15, requestBy)
            app.binding.ParcelDecoder.endObjectHeader(this, start)
        }
    }

    override fun toString(): String =
        "ApkInfo(pkg=$pkg, type=$type, version=$version, url=$url, md5=$md5, path=$path, requestBy=$requestBy)"

    companion object {
        @JvmField
        val EMPTY = ApkInfo()

        @JvmField
        val CREATOR: Parcelable.Creator<ApkInfo> = ParcelCreator(25)
    }
}
