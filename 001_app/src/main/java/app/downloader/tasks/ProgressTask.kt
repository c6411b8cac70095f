package app.downloader.tasks

import functions.Producer

/**
 * Delivers a progress report on the loader's loop; dropped when the loader was canceled after
 * posting.
 */
internal class ProgressTask(private val loader: BaseLoader, private val offset: Long, private val total: Long) : Producer {
    override fun invoke(): Any? {
        if (!loader.isCanceled()) {
            loader.listener.reportProgress(offset, total)
        }
        return Unit
    }
}
