/*
 * Uploads a CameraReportWriter's zip file and returns that writer. If the lookup has no "UGCBE"
 * node, the file is sent directly to the batch upload endpoint. Otherwise it goes through object
 * storage. First prepare_blob_for_oss returns the bucket, object name and blob key. Then the file
 * is uploaded, with up to three attempts. Next update_blob_for_oss reports "ok" or "error". Last,
 * finish_report_by_oss starts the batch from the blob key. A failed upload is thrown only after
 * the error status has been reported.
 */
package com.dorsazo.server.report

import app.util.toHex
import app.dispatch.DispatchVersionParser
import app.net2.NetDeviceHelper
import app.netcore.EngineBase
import app.netcore.MultipartRequestBuilder
import app.netcore.NetCore
import app.netcore.NetCoreException
import app.binding.ParcelDecoder
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import java.io.FileInputStream
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class ReportUploadTask(private val report: CameraReportWriter) :
  EngineBase("report") {

  override fun execute(engine: NetCore): Any? {
    val report = this.report
    val lookup = engine.getLookup(30000L)
    val item = lookup.nodeOf("UGCBE")
    // An empty node result selects the direct upload path.
    if (item.isEmpty()) {
      val values = mapOf(
          "batch_job" to "device_upt",
          "file_type" to "zip",
          "batch_file_identify_strs" to "",
          "flow" to (if (report.highPriority) "high" else "low"),
          "file_identify" to "request.json")
      engine.uploadFile("report_by_zip_file", "/file/upload_batch_files_process",
          values, report.reportFile, null, AcceptAllStringFilter())
    } else {
      val file = report.reportFile
      val p = file.absolutePath
      // The MD5 is taken over the whole file in 4096-byte chunks, and the loop stops at the first
      // read that returns 0 or -1.
      val md5 = try {
        val md = MessageDigest.getInstance("MD5")
        var fis: FileInputStream? = null
        val buf = ByteArray(4096)
        try {
          fis = FileInputStream(p)
          md.reset()
          var len = 0
          while (true) {
            len = fis.read(buf)
            if (len > 0) md.update(buf, 0, len) else break
          }
        } finally {
          // The stream is closed even when a read throws.
          ParcelDecoder.closeQuietly(fis)
        }
        md.digest().toHex()
      } catch (e: NoSuchAlgorithmException) {
        // A platform without MD5 is treated as unrecoverable and rethrown as an Error.
        throw Error(e)
      }
      val fileSize = file.length()
      val contentType = NetDeviceHelper.getMediaTypeOfFile(file)
      val fileName = file.name
      val params = "{\"file_size\":${fileSize}, \"md5\":\"$md5\", \"content_type\":\"$contentType\", \"file_name\":\"$fileName\", \"module\":\"zip\"}"
      val filter = DispatchVersionParser(1, PrepareBlobRst.serializer())
      val onError = NetCore.defaultErrorHandler
      val retVal = engine.getApi("/file/api/v2/json", "prepare_blob_for_oss", params, filter, onError)
      var success = false
      // The cast assumes that getApi returned a PrepareBlobRst; any other result throws
      // ClassCastException.
      var blobInfo = retVal as PrepareBlobRst
      var error: NetCoreException? = null
      // Up to three upload attempts.
      run {
        var tryCount = 3
        // The post-decrement tests 3, 2 and 1 before each pass, which gives at most three
        // attempts.
        while ((tryCount--) > 0) {
          try {
            OssUploader.lazyInstance.value.upload(blobInfo.bucket, blobInfo.objectStr, file.absolutePath)
            success = true
            break
          } catch (t: Throwable) {
            // Each failure replaces error with the newest exception. The 403 "InvalidAccessKeyId"
            // branch instead resets the token, keeps any earlier error and retries.
            error = when (t) {
              is ClientException -> NetCoreException(1, 0, "${t.message}", t)
              is ServiceException -> {
                if (t.statusCode == 403 && t.errorCode == "InvalidAccessKeyId") {
                  OssUploader.lazyInstance.value.provider.resetToken()
                  if (error == null) error = NetCoreException(5, t.statusCode, "${t.errorCode}", t)
                  // continue skips the assignment, so after a ClientException followed by this
                  // 403, the ClientException is kept.
                  continue
                } else {
                  NetCoreException(5, t.statusCode, "${t.errorCode}", t)
                }
              }
              else -> NetCoreException(1, 8, "${t.message}", t)
            }
          }
        }
      }
      val remote_stat = if (success) "ok" else "error"
      val params1 = "{\"blob_key\":\"${blobInfo.blobKey}\", \"remote_stat\":\"$remote_stat\"}"
      // The status is reported whether or not the upload succeeded.
      engine.getApi("/file/api/v2/json", "update_blob_for_oss", params1,
          AcceptAllStringFilter(), NetCore.defaultErrorHandler)
      // The error is thrown only after update_blob_for_oss has run, and finish_report_by_oss is
      // never reached on failure.
      if (!success) error?.let { throw it }
      val info = engine.getClientInfo(30000L)
      val client = engine.getHttpClient(30000L)
      // The batch is finished from the OSS blob: the same fields as the direct upload, with the
      // blob key in place of the file.
      val parts = ArrayList<Any>()
      for ((key, value) in mapOf("batch_job" to "device_upt", "file_type" to "zip",
          "flow" to (if (report.highPriority) "high" else "low"), "file_identify" to "request.json",
          "blob_key" to blobInfo.blobKey)) {
        // Each field is sent as a plain form part with no file name and no content type.
        parts.add(MultipartBody.Part.createFormData(key, null, value.toRequestBody(null)))
      }
      // The !! throws if callApi returns null.
      engine.callApi(client, "GC",
          "finish_report_by_oss", MultipartRequestBuilder(engine, info, parts, "/file/upload_batch_files_process"),
          AcceptAllStringFilter(), NetCore.defaultErrorHandler)!!
    }
    // Both paths return the same writer that was passed in.
    return report
  }
}
