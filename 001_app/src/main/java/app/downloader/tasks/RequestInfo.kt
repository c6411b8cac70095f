/*
 * Immutable download request: URL, prefixed validator, target file, expected md5.
 */
package app.downloader.tasks

import java.io.File

internal data class RequestInfo (
    val url: String,
    val etagOrModify: String,
    val file: File,
    val md5: String
)
