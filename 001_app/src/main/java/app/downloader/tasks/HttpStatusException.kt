/*
 * IOException carrying the HTTP status code of a rejected response.
 */
package app.downloader.tasks

import java.io.IOException

internal class HttpStatusException (val statusCode: Int, request: RequestInfo) : IOException()
