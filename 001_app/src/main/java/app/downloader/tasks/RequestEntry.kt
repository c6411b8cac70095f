package app.downloader.tasks

/**
 * A request paired with the listener it was submitted with; submitRequest returns it and
 * cancelRequest takes it back.
 */
class RequestEntry(@JvmField val request: Request, @JvmField val listener: DownloadListener) {
    val callback: DownloadListener
        get() = listener

    override fun toString(): String = "RequestEntry($request)"
}
