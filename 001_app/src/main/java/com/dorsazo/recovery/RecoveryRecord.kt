/*
 * Carries one recovery entry (a time, reason, method and size) that kotlinx.serialization can
 * encode and that writes itself to a Parcel as numbered fields.
 */
package com.dorsazo.recovery

import android.os.Parcel
import android.os.Parcelable
import app.binding.ParcelDecoder
import dorsazo.client.SafeParcelable
import kotlinx.serialization.Serializable
import app.parcel.ParcelCreators

/**
 * Serializable and parcelable recovery record.
 */
@Serializable
data class RecoveryRecord(
  val time: Long = 0L,
  val reason: String = "",
  val method: String = "",
  val size: Long = 0L
): SafeParcelable() {

  companion object {

    /**
     * Instance with every field at its default: zero time and size, empty reason and method.
     */
    val EMPTY = RecoveryRecord()

    @JvmField
    val CREATOR: Parcelable.Creator<RecoveryRecord> = ParcelCreators(9) as Parcelable.Creator<RecoveryRecord>
  }

  /**
   * Writes fields 1 to 4 in declaration order, and each Long gets a header with size 8 before its
   * raw value; beginObjectHeader and endObjectHeader wrap them all through the returned start
   * position.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    val startPos = ParcelDecoder.beginObjectHeader(dest, 20293)
    ParcelDecoder.writeHeader(dest, 1, 8)
    dest.writeLong(time)
    ParcelDecoder.writeStringField(dest, 2, reason)
    ParcelDecoder.writeStringField(dest, 3, method)
    ParcelDecoder.writeHeader(dest, 4, 8)
    dest.writeLong(size)
    ParcelDecoder.endObjectHeader(dest, startPos)
  }

}
