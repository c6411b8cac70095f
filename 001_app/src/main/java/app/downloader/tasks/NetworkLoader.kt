/*
 * Downloads one RequestInfo over OkHttp into its file, on a MessageLoop shared through the config.
 * download posts downloadImpl to that loop. downloadImpl sends a conditional or ranged GET and
 * reads validators, MIME type and charset from the response. It then branches on the status: reuse
 * the file on 304, restart on 416 or a mismatched 206, and write and md5-check the body on 200 and
 * 206. Results reach the listener through deliverResponse, and fail ends the job, with null on
 * success; the Call in flight is kept so cancelCall can abort it.
 */
package app.downloader.tasks

import android.os.StatFs
import android.os.SystemClock
import android.text.TextUtils
import ashy.earl.downloader.data.Resource
import app.binding.ParcelDecoder
import app.job.FunctionArgTask
import app.job.MessageLoop
import app.job.ThreadPump
import app.media.RefererInjector
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.Collections
import java.util.Date
import java.util.TreeSet

internal class NetworkLoader(listener: LoadJob, config: LoaderConfig) : BaseLoader(listener, config) {
    /**
     * Set anew on each downloadImpl attempt and cleared by cancelCall.
     */
    var call: Call? = null

    companion object {
        /**
         * Parses a date header with Date.parse, appending " GMT" when the text lacks it; a missing
         * or unparsable header gives -1.
         */
        @JvmStatic
        fun getDateHeader(key: String, info: Response): Long {
            val str = getHeader(key, info)
            return if (str != null) {
                try {
                    if (str.contains("GMT")) {
                        Date.parse(str)
                    } else {
                        Date.parse("$str GMT")
                    }
                } catch (th: Throwable) {
                    -1
                }
            } else {
                -1
            }
        }

        /**
         * Case-insensitive lookup: names go into a case-insensitive set, and the one equal to key
         * ignoring case is read back through OkHttp; null when absent.
         */
        @JvmStatic
        fun getHeader(key: String, info: Response): String? {
            val headers = info.headers
            val treeSet = TreeSet(String.CASE_INSENSITIVE_ORDER)
            for (i in 0 until headers.size) {
                treeSet.add(headers.name(i))
            }
            for (str in Collections.unmodifiableSet(treeSet)) {
                if (key.equals(str, ignoreCase = true)) {
                    return info.header(str)
                }
            }
            return null
        }
    }

    /**
     * Runs on the config's loop and may call itself after deleting the file; the retry then sends
     * no Range header because the file is empty.
     */
    fun downloadImpl(request: RequestInfo) {
        if (isCanceled()) {
            return
        }

        mark("network-loader-check")

        try {
            val builder = Request.Builder().url(request.url).get()
            val tempFile = request.file
            val tempAbsolutePath = tempFile.path
            // A path ending in _tmp marks a partial download, which is resumed with Range instead
            // of being revalidated with a conditional header.
            val resumeLoad = tempAbsolutePath.endsWith("_tmp")
            val lastMod = request.etagOrModify

            if (!resumeLoad) {
                // etagOrModify holds "etag-<value>" or "last-<value>", with a five-character
                // prefix. An ETag wins over a date, e.g. "etag-abc" sends If-None-Match: abc.
                val etagValue = if (lastMod.startsWith("etag-")) lastMod.substring(5) else ""
                val modifiedValue = if (lastMod.startsWith("last-")) lastMod.substring(5) else ""

                if (etagValue.isNotEmpty()) {
                    builder.header("If-None-Match", etagValue)
                } else if (!TextUtils.isEmpty(modifiedValue)) {
                    builder.header("If-Modified-Since", modifiedValue)
                }
            } else if (tempFile.length() > 0) {
                // Asks only for the missing tail, e.g. a 1024-byte file sends Range: bytes=1024-.
                builder.header("Range", "bytes=" + tempFile.length() + "-")
                mark("resume-load-" + tempFile.length())
            }

            RefererInjector.addReferer(builder)

            val httpClient = this.config.httpClient.value
            this.call = httpClient.newCall(builder.build())
            val response = this.call!!.execute()

            // A cancel may arrive while execute blocks; the response is dropped without notifying
            // the listener.
            if (isCanceled()) {
                cancelCall()
                return
            }

            // One entry per header name, deduplicated ignoring case, each holding the value OkHttp
            // returns for that name, or "" for none.
            val headersMap = HashMap<String, String>()
            val headers = response.headers

            val treeSet = TreeSet(String.CASE_INSENSITIVE_ORDER)
            for (i in 0 until headers.size) {
                treeSet.add(headers.name(i))
            }

            val keysIterator : MutableIterator<String> = Collections.unmodifiableSet(treeSet).iterator()
            while (keysIterator.hasNext()) {
                val next = keysIterator.next()
                val value = response.header(next)
                headersMap.put(next, value ?: "")
            }

            var expected = Resource.flattenHeaders(headersMap)
            var realMd5 = request.md5

            // With no md5 in the request, one is taken from the response headers; if it stays
            // empty, the md5 comparisons below are skipped.
            if (realMd5.isEmpty()) {
                realMd5 = Resource.guessMd5FromHeaders(headersMap)
            }

            val responseCode = response.code
            mark("network-loader-connected-" + responseCode)

            var etagHeader = getHeader("ETag", response)
            var lastModifiedHeader = getHeader("Last-Modified", response)
            val expires = getDateHeader("Expires", response)
            val date = getDateHeader("Date", response)

            // An already expired response gives no validator to reuse
            if (expires in 1..date) {
                etagHeader = null
                lastModifiedHeader = null
            }

            // Uses the same prefixed form as RequestInfo.etagOrModify, so the 206 branch can
            // compare the two strings directly.
            val eTag = when {
                etagHeader != null -> "etag-" + etagHeader
                lastModifiedHeader != null -> "last-" + lastModifiedHeader
                else -> ""
            }

            // OkHttp gives -1 for an unknown length; a missing body throws, and the catch turns
            // that into fail.
            val contentLength = response.body?.contentLength()
                ?: throw IOException("body is null")

            val declaredType = getHeader("Content-Type", response) ?: ""
            // MIME type without parameters, e.g. "text/html; charset=utf-8" gives "text/html".
            val innerMimeType = if (declaredType.isEmpty()) ""
            else {
                val idx = declaredType.indexOf(';')
                if (idx == -1) {
                    declaredType
                } else {
                    declaredType.substring(0, idx)
                }
            }

            var contentEncoding: String
            var charsetPos = -1
            if (declaredType.isNotEmpty() && declaredType.contains("charset=")) {
                charsetPos = declaredType.indexOf("charset=")
            }

            // Takes the charset value up to the next ';' and trims characters up to ' ' from both
            // ends, e.g. "charset= utf-8 ;q" gives "utf-8".
            if (charsetPos != -1) {
                val charsetPart = declaredType.substring(charsetPos + 8).substringBefore(';')
                // skip spaces
                var idx = false
                var startIdx = 0
                var endIdx = charsetPart.length - 1
                // The flag switches from trimming the start to trimming the end once a non-space
                // start character is found.
                while (startIdx <= endIdx) {
                    val isSpace = charsetPart[if (!idx) startIdx else endIdx] <= ' '
                    if (!idx) {
                        if (!isSpace) {
                            idx = true
                            continue
                        }
                        startIdx++
                    } else if (!isSpace) {
                        break
                    } else {
                        endIdx--
                    }
                }
                contentEncoding = charsetPart.subSequence(startIdx, endIdx + 1).toString()
            } else {
                contentEncoding =  ""
            }

            // 304: a non-empty file is handed back as it is, with offset equal to its size, and
            // fail(null) ends the job. With nothing to reuse, the 304 status itself becomes the
            // failure.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                cancelCall()

                if (tempFile.exists() && tempFile.length() > 0) {
                    val tmpSize = tempFile.length()
                    val info = ResponseInfo(
                        request,
                        eTag,
                        innerMimeType,
                        contentEncoding,
                        tmpSize,
                        contentLength,
                        realMd5,
                        expected
                    )
                    mark("network-loader-304")
                    this.deliverResponse(info)
                    fail(null)
                } else {
                    // Nothing on disk to reuse, so the job fails with the status code.
                    tempFile.delete()
                    fail(HttpStatusException(responseCode, request))
                }
                return
            }

            // The server rejected the Range, so the file is deleted and the download restarts from
            // byte 0.
            if (responseCode == 416) {
                mark("network-loader-416-range-not-satisfiable")
                cancelCall()
                tempFile.delete()
                downloadImpl(request)
                return
            }

            // Any non-2xx status other than 304 and 416 fails with its code.
            if (responseCode / 100 != 2) {
                cancelCall()
                mark("network-loader-$responseCode")
                fail(HttpStatusException(responseCode, request))
                return
            }

            // 200: the listener first gets offset 0, the old file is deleted, and the body is
            // written from byte 0. After the md5 check, a copy carrying the computed md5 is
            // delivered and fail(null) ends the job.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val info = ResponseInfo(
                    request,
                    eTag,
                    innerMimeType,
                    contentEncoding,
                    0,
                    contentLength,
                    realMd5,
                    expected
                )
                mark("network-loader-200")
                deliverResponse(info)
                tempFile.delete()
                writeBody(response, tempFile, 0, contentLength)
                // After a cancel, the job returns with no md5 check and no further callbacks.
                if (isCanceled()) {
                    return
                }
                mark("network-loader-downloaded")

                val checkedMd5 = ParcelDecoder.md5File(tempFile) ?: ""
                mark("network-loader-got-md5-$checkedMd5")

                // Here a mismatch throws Md5MismatchException, whereas the 206 branch deletes the
                // file and downloads again.
                if (realMd5.isNotEmpty() && realMd5 != checkedMd5) {
                    throw Md5MismatchException(
                        "md5 mismatch, "
                                + checkedMd5 + " vs " + realMd5
                    )
                } else {
                    this.deliverResponse(ResponseInfo.withMd5(info, checkedMd5))
                    fail(null)
                }
                return
            }
            // 206 is accepted only if the validator is unchanged and the range starts exactly at
            // the file's current length; otherwise the file is deleted and the download restarts.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (lastMod != eTag) {
                    mark("network-loader-206-content-mismatch-$eTag-vs-$lastMod")
                    cancelCall()
                    tempFile.delete()
                    downloadImpl(request)
                    return
                }

                // E.g. a 1024-byte file with "bytes 1024-2047/2048" resumes and reports total
                // 2048. A missing header parses to start -1 and causes a restart.
                val contentRange = getHeader("Content-Range", response) ?: ""
                val range = parseRange(contentRange)
                if (range.start == -1L || range.start != tempFile.length()) {
                    mark("network-loader-206-range-not-match-" + range.start + "-vs-" + tempFile.length())
                    cancelCall()
                    tempFile.delete()
                    downloadImpl(request)
                    return
                }

                mark("network-loader-206")
                val info = ResponseInfo(
                    request,
                    eTag,
                    innerMimeType,
                    contentEncoding,
                    tempFile.length(),
                    range.total,
                    realMd5,
                    expected
                )
                deliverResponse(info)
                // Appends from range.start, which equals the file length at this point.
                writeBody(response, tempFile, range.start, range.total)
                if (isCanceled()) {
                    return
                }
                mark("network-loader-downloaded")

                val checkedMd5 = ParcelDecoder.md5File(tempFile) ?: ""
                mark("network-loader-got-md5-$checkedMd5")

                if (realMd5.isNotEmpty() && realMd5 != checkedMd5) {
                    mark("md5-mismatch-redownload")
                    tempFile.delete()
                    downloadImpl(request)
                } else {
                    deliverResponse(ResponseInfo.withMd5(info, checkedMd5))
                    fail(null)
                }
                return
            } else { // other codes
                cancelCall()
                fail(HttpStatusException(responseCode, request))
                return
            }
        } catch (e: IOException) {
            cancelCall()
            fail(e)
            return
        }
    }

    /**
     * Under the config lock, cancels and clears a pending idleTask, then reuses config.loop or
     * creates and stores a MessageLoop over a ThreadPump named config.threadName. Loaders sharing
     * a config therefore share one loop, and the lock keeps them from creating two.
     */
    fun download(info: RequestInfo) {
        val handler = synchronized(this.config) {
            this.config.idleTask?.let {
                it.cancel()
                this.config.idleTask = null
            }

            this.config.loop ?: run {
                MessageLoop(ThreadPump(this.config.threadName, 1)).also {
                    this.config.loop = it
                }
            }
        }

        handler.post(FunctionArgTask(this::downloadImpl, info))
    }

    /**
     * 将 response 中的数据写入 file 文件
     */
    fun writeBody(response: Response, file: File, from: Long, size: Long) {
        var raf: RandomAccessFile? = null
        var stream: java.io.InputStream? = null

        try {
            stream = response.body!!.byteStream()
            val parent = file.parentFile
            if (!parent.exists()) {
                parent.mkdirs()
            }

            if (!file.exists()) {
                file.createNewFile()
            }

            raf = RandomAccessFile(file, "rw")
            // Seeking to from lets a resumed download append after the existing bytes; progress
            // starts there as well.
            raf.seek(from)

            var progress = from
            var lastCheck = 0L
            val buffer = ByteArray(4096)
            var read = 0

            // read returns -1 at end of stream, which ends the loop.
            while ((stream.read(buffer).also { read = it }) >= 0) {
                // On cancel the chunk just read is not written and the call is aborted; the method
                // then returns normally.
                if (isCanceled()) {
                    cancelCall()
                    break
                }

                val current = SystemClock.uptimeMillis()
                // Free space is checked at most every 5 s; lastCheck starts at 0, so the first
                // chunk is checked. Below 104857600 bytes (100 MiB), or when StatFs throws and
                // freeBytes stays -1, the write fails with IOException.
                if (current - lastCheck > 5000L) {
                    var freeBytes = -1L
                    try {
                        val statFs = StatFs(file.absolutePath)
                        freeBytes = statFs.availableBlocksLong * statFs.blockSizeLong
                    } catch (th: Throwable) {
                        // suppress throwable
                    }
                    if (freeBytes < 104857600L) {
                        throw IOException("No enough space left: $freeBytes")
                    }
                    lastCheck = current
                }
                raf.write(buffer, 0, read)
                progress += read
                reportProgress(progress, size)
            }
        } finally {
            // Ensure all the bytes have made it to the filesystem.
            try {
                if (raf != null) {
                    raf.fd.sync()
                }
            } finally {
                // Closing sits in an inner finally, so both streams are closed even when sync
                // throws.
                ParcelDecoder.closeQuietly(raf)
                ParcelDecoder.closeQuietly(stream)
            }
        }
    }

    /**
     * A second call does nothing because the field is cleared after cancel.
     */
    fun cancelCall() {
        val call = this.call
        if (call != null) {
            call.cancel()
            this.call = null
        }
    }
}
