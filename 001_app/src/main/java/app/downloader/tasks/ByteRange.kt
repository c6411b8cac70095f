package app.downloader.tasks

/**
 * A parsed Content-Range "bytes start-end/total"; a part that can't be parsed is -1.
 */
internal data class ByteRange(val start: Long, val end: Long, val total: Long)
