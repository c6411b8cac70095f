/*
 * Bundles a version string with a list of WhiteApp entries, parcelled as string field 1 and typed
 * list field 2 of one object.
 */
package app.data

import android.os.Parcel
import android.os.Parcelable
import app.util6.EmptyLists
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter

data class WhiteList(val version: String, val list: List<WhiteApp>) : SafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObject(dest, 20293)
        ParcelWriter.writeString(dest, 1, version)
        // The entries go under id 2 after the version, and the caller's flags are passed on to the
        // list.
        ParcelWriter.writeTypedList(dest, 2, list, flags)
        ParcelWriter.finishObject(dest, start)
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WhiteList> = ParcelCreator(28)
        val EMPTY = WhiteList("empty", EmptyLists.EMPTY)
    }
}
