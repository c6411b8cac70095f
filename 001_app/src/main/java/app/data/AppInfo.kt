/*
 * Holds one app's package, display name, version string, type code, state code and version code,
 * and writes them into a Parcel as one object whose six fields carry ids 1 to 6 in constructor
 * order. The position returned by beginObject is handed back to finishObject to close the object.
 * CREATOR supplies the reading side, and toString gives a one-line log label.
 */
package app.data

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter

data class AppInfo(
        val pkg: String,
        val name: String,
        val version: String,
        @APPType
        val type: Int,
        val state: Int,
        val versionCode: Int) : SafeParcelable() {
        
    val packageName: String
        get() = pkg

    val versionName: String
        get() = version

    @SuppressLint("WrongConstant")
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Object header first; each field is written as an (id, size) header followed by its value
        val start = ParcelWriter.beginObject(dest, 20293)
        ParcelWriter.writeString(dest, 1, pkg)
        ParcelWriter.writeString(dest, 2, name)
        ParcelWriter.writeString(dest, 3, version)
        // The ints type, state and versionCode go out under ids 4, 5 and 6, each declared with
        // size 4 to match the 4 bytes that writeInt adds.
        ParcelWriter.writeFieldHeader(dest, 4, 4)
        dest.writeInt(type)
        ParcelWriter.writeFieldHeader(dest, 5, 4)
        dest.writeInt(state)
        ParcelWriter.writeFieldHeader(dest, 6, 4)
        dest.writeInt(versionCode)
        ParcelWriter.finishObject(dest, start)
    }
    
    override fun toString(): String {
        // State codes 2, 4 and 3 get labels; any other value prints as unknow-<state>, so a state
        // of 7 shows unknow-7.
        return "${typeName(type)}-$pkg($name)-$version($versionCode) ${
            when(state) {
                2 -> "not-install"
                4 -> "installed"
                3 -> "disable"
                else -> "unknow-$state"
            }
        }"
    }
    
    companion object {
        /**
         * EMPTY has empty strings and every number zero, so its state of 0 prints through the else
         * branch as unknow-0.
         */
        val EMPTY = AppInfo("", "", "", 0, 0, 0)
        @JvmField
        val CREATOR: Parcelable.Creator<AppInfo> = ParcelCreator(0)
    }
}
