/*
 * Describes one whitelist entry with a type, package, name and enabled flag, and writes it into a
 * Parcel as four numbered fields.
 */
package app.data

import android.os.Parcel
import android.os.Parcelable
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter

data class WhiteApp(val type: Int, val pkg: String, val name: String, val enable: Boolean) : SafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObject(dest, 20293)
        // The Parcel order is pkg, name, type, enable, which differs from the constructor order,
        // and enable goes out as the int 1 or 0.
        ParcelWriter.writeString(dest, 1, pkg)
        ParcelWriter.writeString(dest, 2, name)
        ParcelWriter.writeFieldHeader(dest, 3, 4)
        dest.writeInt(type)
        ParcelWriter.writeFieldHeader(dest, 4, 4)
        dest.writeInt(if (enable) 1 else 0)
        ParcelWriter.finishObject(dest, start)
    }
    
    override fun hashCode(): Int {
        // It hashes the same four fields that equals compares, so equal entries hash equal; 1231
        // and 1237 are the values that Java's Boolean.hashCode gives for true and false.
        return ((pkg.hashCode() * 31 + name.hashCode()) * 31 + type) * 31 + (if (enable) 1231 else 1237)
    }
    
    override fun toString(): String {
        return "WhiteApp(pkg=$pkg, name=$name, type=$type, enable=$enable)"
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WhiteApp> = ParcelCreator(27)
    }
}
