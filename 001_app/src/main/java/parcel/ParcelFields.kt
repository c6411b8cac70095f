package parcel

import android.os.Parcel
import android.os.Parcelable
import app.binding.ParcelDecoder

// The SafeParcel writer (ParcelDecoder's companion) in extension form: dest.writeStringField(1, ip).

fun Parcel.beginObjectHeader(id: Int): Int = ParcelDecoder.beginObjectHeader(this, id)

fun Parcel.endObjectHeader(start: Int) = ParcelDecoder.endObjectHeader(this, start)

fun Parcel.writeFieldHeader(id: Int, size: Int) = ParcelDecoder.writeHeader(this, id, size)

fun Parcel.writeStringField(id: Int, str: String?) = ParcelDecoder.writeStringField(this, id, str)

fun Parcel.writeParcelableList(id: Int, list: List<Parcelable?>?, flags: Int) = ParcelDecoder.writeParcelableList(this, id, list, flags)
