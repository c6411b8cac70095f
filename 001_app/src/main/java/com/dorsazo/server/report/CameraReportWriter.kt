/*
 * Collects per-minute camera counts from JSON records into one JSON object per local calendar day
 * and writes each object into a zip stream. postProcessForOldCameraReport is called once for each
 * record and then once with isLastPart set to true. When a record's time falls outside [dayStart,
 * dayEnd), the finished day is written, followed by a comma, and a new window opens.
 * writeCameraCounts builds the day object from minuteCounts, stores it in reportMap under
 * "camera", writes it and clears the buckets. writeBytes adds each write to bytesWritten.
 */
package com.dorsazo.server.report

import androidx.collection.LongSparseArray
import app.collect.LongArrayHolder
import app.media.TimeParser as TimeUtils
import app.binding.ParcelDecoder
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.zip.ZipOutputStream

class CameraReportWriter(val reportFile: File, val highPriority: Boolean) {

  var cameraCounts = 0

  var zipStream: ZipOutputStream? = null
  var ready = false
  val countsBuffer = LongArrayHolder('\u0000', 5).apply { ids = LongArray(0) }
  var dayStart = 0L
  var dayEnd = 0L
  val entries = ArrayList<String>()
  val reportMap = HashMap<String, String>()
  val extras = HashMap<String, String>()
  var cameraJson = ""

  var lastTime = -1L
  var bytesWritten = 0L
  var error: Throwable? = null

  val calendar = Calendar.getInstance()
  val minuteCounts = LongSparseArray<Int>(0)

  var open = true

  internal fun writeCameraCounts(zipStream: ZipOutputStream) {
    val sb = StringBuilder()
    // Key "d" holds the day start in seconds, and each minute bucket follows as its own key, e.g.
    // {"d":1600000000,"1":3}.
    sb.append("{\"d\":${dayStart / 1000}")
    minuteCounts.let { counts ->
      for (i in 0 until counts.size()) {
        val min = counts.keyAt(i)
        sb.append(",\"$min\":${counts.valueAt(i)}")
      }
    }
    sb.append('}')
    reportMap["camera"] = sb.toString()
    writeBytes(zipStream, sb.toString().toByteArray())
    // Clearing here means the next day starts with empty buckets.
    minuteCounts.clear()
  }

  fun postProcessForOldCameraReport(zipStream: ZipOutputStream, path: String, isLastPart: Boolean) {
    // The final call writes the pending day, if there is one; a dayStart of 0 means no day has
    // been opened yet.
    if (isLastPart) {
      if (dayStart != 0L) {
        writeCameraCounts(zipStream)
        dayStart = 0L
      }
      return
    }

    val jo = try {
      JSONObject(path)
    } catch (e: JSONException) {
      e.printStackTrace()
      return
    }

    val time = jo.optLong("time", 0L)
    // Records outside this fixed millisecond window are logged when logging is on, and are not
    // counted.
    if (time < 1550108900000L || time > 2181260900000L) {
      val errInfo = "ReportInfo~ postProcessForOldCameraReport, time error[${TimeUtils.formatTime(time)}] in $path"
      if (ParcelDecoder.isLogEnabled()) {
        ParcelDecoder.logError("report", null, errInfo, null)
      }
      return
    }

    if (time < dayStart || time >= dayEnd) {
      val c = calendar
      c.timeInMillis = time
      c.set(Calendar.HOUR_OF_DAY, 0)
      c.set(Calendar.MINUTE, 0)
      c.set(Calendar.SECOND, 0)
      c.set(Calendar.MILLISECOND, 0)
      // The very first record finds dayStart at 0, so nothing is written before it and no leading
      // comma appears.
      if (dayStart != 0L) {
        writeCameraCounts(zipStream)
        writeBytes(zipStream, ",".toByteArray())
      }
      dayStart = c.timeInMillis
      dayEnd = dayStart + 24 * 3600 * 1000
    }
    // Counts are bucketed by minute since the start of the day.
    val min = (time - dayStart) / 1000 / 60
    val count = jo.optInt("count", 0)
    // Counts for the same minute are summed, and a record with no "count" field adds 0.
    minuteCounts.let { counts ->
      val origin: Int? = counts[min]
      if (origin == null) {
        counts.put(min, count)
      } else {
        counts.put(min, origin + count)
      }
    }
  }

  internal fun writeBytes(zipStream: ZipOutputStream, bytes: ByteArray) {
    // The tally counts the bytes handed to the zip stream, before compression.
    bytesWritten += bytes.size.toLong()
    zipStream.write(bytes)
  }
}
