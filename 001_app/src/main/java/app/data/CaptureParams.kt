/*
 * Holds the settings of one screen capture: output size, save format, quality, crop rectangle,
 * rotation, display, timestamp and output path. writeToParcel lays these out as nine numbered
 * fields inside one object, in declaration order. toString builds a JSON-like line in which the
 * save format and rotation codes are turned into readable names.
 */
package app.data

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter

class CaptureParams(
    val width: Int,
    val height: Int,
    @FileSaveFormat
    val saveFormat: Int,
    val quality: Int,
    val cropRect: Rect,
    @Rotation
    val rotation: Int,
    val displayId: Int,
    val timestamp: Long,
    val path: String
) : SafeParcelable() {
    @SuppressLint("WrongConstant")
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObject(dest, 20293)
        // Fields 1 to 4, 6 and 7 are ints declared with size 4, and field 8 is the only long, so
        // it is declared with size 8.
        ParcelWriter.writeFieldHeader(dest, 1, 4)
        dest.writeInt(width)
        ParcelWriter.writeFieldHeader(dest, 2, 4)
        dest.writeInt(height)
        ParcelWriter.writeFieldHeader(dest, 3, 4)
        dest.writeInt(saveFormat)
        ParcelWriter.writeFieldHeader(dest, 4, 4)
        dest.writeInt(quality)
        // The crop Rect is nested under id 5 as its own parcelable, and the caller's flags are
        // passed through to it.
        ParcelWriter.writeParcelable(dest, 5, cropRect, flags)
        ParcelWriter.writeFieldHeader(dest, 6, 4)
        dest.writeInt(rotation)
        ParcelWriter.writeFieldHeader(dest, 7, 4)
        dest.writeInt(displayId)
        ParcelWriter.writeFieldHeader(dest, 8, 8)
        dest.writeLong(timestamp)
        ParcelWriter.writeString(dest, 9, path)
        ParcelWriter.finishObject(dest, start)
    }
    
    override fun toString(): String {
        return buildString {
            append("{\"width\":").append(width).append(", \"height\":").append(height)
                .append(", \"saveFormat\":").append(when(saveFormat) {
                    // saveFormat code 1 is jpg, 2 is png and 3 is webp, and any other code prints
                    // as unknow-<code>.
                    1 -> "jpg"
                    2 -> "png"
                    3 -> "webp"
                    else -> "unknow-$saveFormat"
                }).append(", \"quality\":").append(quality).append(", \"cropRect\":").append(cropRect)
                .append(", \"rotation\":").append(when(rotation) {
                    // Rotation is a quarter-turn code printed as degrees: code 1 gives 90, code 2
                    // gives 180 and code 3 gives 270.
                    0 -> "0"
                    1 -> "90"
                    2 -> "180"
                    3 -> "270"
                    else -> "unknow-$rotation"
                }).append(", \"displayId\":").append(displayId)
                .append(", \"path\":").append(path).append("}")
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CaptureParams> = ParcelCreator(21)
    }
}
