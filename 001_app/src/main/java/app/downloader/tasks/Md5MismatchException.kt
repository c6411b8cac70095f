package app.downloader.tasks

import java.io.IOException

/**
 * The downloaded file's md5 differs from the expected one.
 */
class Md5MismatchException(message: String) : IOException(message)
