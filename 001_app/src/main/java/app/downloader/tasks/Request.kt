package app.downloader.tasks

import java.io.File

/**
 * One download asked for: the url, where to save it (null lets the manager name the file under
 * the config's directory) and the expected md5 (empty when unknown).
 */
data class Request(val url: String, val saveTo: File?, val md5: String)
