/*
 * Serves files from a root directory over HTTP. It answers a single byte range when a Range header
 * is present and sends the whole file otherwise. handle resolves the request path under rootDir,
 * rejects anything outside it through isInside, and returns 404, 400 or 416 for a missing file, a
 * malformed range or an unsatisfiable range.
 */
package app.console

import app.core.Platform
import app.http.HttpResponse
import app.http.RangeFileInputStream
import app.http.RequestHandler
import app.http.HttpRequest
import java.io.File
import java.io.IOException
import java.util.HashMap

class FileHttpHandler(@JvmField val rootDir: String) : RequestHandler {
    @Throws(IOException::class)
    override fun handle(request: HttpRequest): HttpResponse {
        logVerbose("HttpHandler", "handleRequest: $request")
        val file = File(rootDir, request.path as String)
        if (!isInside(File(rootDir, ""), file)) {
            logVerbose("HttpHandler", "File not found: $file")
            return HttpResponse(404, "Not Found")
        }
        if (!file.isFile) {
            logVerbose("HttpHandler", "File not found: $file")
            return HttpResponse(404, "Not Found")
        }

        // The lookup uses the exact key Range.
        val headers = request.headers as HashMap<*, *>
        val range = headers["Range"] as String?
        if (range != null) {
            // Drops the first six characters, the length of the bytes= prefix, without checking
            // them. Only start-end with both numbers present is accepted, so bytes=500-,
            // bytes=-500 and multi-range lists all get 400.
            val bytesString = range.substring(6)
            val dashIndex = bytesString.split("-")
            if (dashIndex.size != 2) {
                logVerbose("HttpHandler", "Wrong range header: $range")
                return HttpResponse(400, "Bad Request")
            }
            val startString = dashIndex[0]
            val start = startString.toLongOrNull()
            if (start == null) {
                logVerbose("HttpHandler", "Wrong range start: $range")
                return HttpResponse(400, "Bad Request")
            }
            val endString = dashIndex[1]
            val requestedEnd = endString.toLongOrNull()
            if (requestedEnd == null) {
                logVerbose("HttpHandler", "Wrong range end: $range")
                return HttpResponse(400, "Bad Request")
            }
            val totalLength = file.length()
            // The end is clamped to the last byte. Example: a 1000-byte file with bytes=900-1999
            // gives end 999, Content-Range bytes 900-999/1000 and a length of 100, while a start
            // of 1000 gives end 999 < 1000 and a 416.
            val end = minOf(requestedEnd, totalLength - 1)
            if (end < start) {
                logVerbose("HttpHandler", "Unsatisfiable range: $range")
                return HttpResponse(416, "Range Not Satisfiable")
            }
            val body = RangeFileInputStream(file, start)
            val contentRange = "bytes $start-$end/$totalLength"
            return HttpResponse(
                206 /*Partial Content*/,
                headers = mapOf(Pair("Content-Range", contentRange)),
                contentLength = end + 1 - start,
                body = body
            )
        } else {
            val body = RangeFileInputStream(file)
            return HttpResponse(200, contentLength = file.length(), body = body)
        }
    }

    @Throws(IOException::class)
    private fun isInside(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return filePath == basePath || filePath.startsWith(prefix)
    }

    private fun logVerbose(tag: String, message: String) {
        if (Platform.isLogEnabled()) {
            Platform.log(tag, null, message, null)
        }
    }
}
