package app.http

/** Answers the requests of the device's HTTP server; the first handler registered is asked. */
interface RequestHandler {
    @Throws(HttpErrorResponse::class)
    fun handle(request: HttpRequest): HttpResponse?
}
