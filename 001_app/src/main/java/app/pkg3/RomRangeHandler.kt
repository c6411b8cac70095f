/*
 * Serves a byte range of the payload.bin entry inside the pending ROM update's zip as an HTTP
 * response. It parses the Range header, opens a stream over that span through the zip reader,
 * hands the stream to the installer and answers 206 with a Content-Range header. A missing or
 * malformed header, no pending payload, no payload.bin entry or no stream each produce a bare 500.
 */
package app.pkg3

import app.http.RequestHandler
import app.http.HttpResponse
import app.http.HttpRequest
import app.binding.ParcelDecoder
import java.io.IOException

class RomRangeHandler(private val source: AbRomInstaller) : RequestHandler {
    @Throws(IOException::class)
    override fun handle(request: HttpRequest): HttpResponse {
        "handleRequest: ${request}".also {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("AbRomInstaller", null, it, null)
            }
        }
        val range = request.headers["Range"]
        if (range == null) {
            "no range header: ${request.headers}".also {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("AbRomInstaller", null, it, null)
                }
            }
            return HttpResponse(500)
        }
        // Drops the six-character "bytes=" prefix; "bytes=100-199" gives start 100 and end 199. An
        // open end such as "bytes=100-" leaves an empty end part, which fails to parse and returns
        // 500.
        val parts = range.substring(6).split("-")
        if (parts.size != 2) {
            "Wrong range header: $range".also {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("AbRomInstaller", null, it, null)
                }
            }
            return HttpResponse(500)
        }
        val start = parts[0].toLongOrNull()
        if (start == null) {
            "Wrong range start: $range".also {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("AbRomInstaller", null, it, null)
                }
            }
            return HttpResponse(500)
        }
        val end = parts[1].toLongOrNull()
        if (end == null) {
            "Wrong range end: $range".also {
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logVerbose("AbRomInstaller", null, it, null)
                }
            }
            return HttpResponse(500)
        }
        val reader = source.pendingUpdate?.payload
        if (reader == null) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("AbRomInstaller", null, "No reader!!!", null)
            }
            return HttpResponse(500)
        }
        val entry = reader.findEntry("payload.bin") ?: return HttpResponse(500)
        // The range is inclusive at both ends, so 100 to 199 is 100 bytes.
        val contentLength = end - start + 1
        val input = reader.getInputStream(entry, start, contentLength)
        if (input == null) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("AbRomInstaller", null, "No payload input stream", null)
            }
            return HttpResponse(500)
        }
        source.inputStream = input
        val totalSize = entry.size
        // The total is the entry's size; for example "bytes 100-199/5000".
        val contentRange = "bytes $start-$end/$totalSize"
        return HttpResponse(206, null, mapOf("Content-Range" to contentRange), contentLength, input)
    }

}
