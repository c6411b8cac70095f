package app.core

import app.netcore.EngineBase
import app.netcore.NetCore
import app.screen3.ScreenSnapRequest
import app.screen3.UploadPhotoRequest
import app.screen3.UploadResult
import app.util4.ByteUtils
import java.io.File

/**
 * Handles upload screen info operations.
 */

class UploadScreenInfoTask(val mainFile: Pair<Int, File>, val extraFiles: List<Pair<Int, File>>?) : EngineBase("upload") {

    override fun execute(engine: NetCore): Boolean {
        // Without screen info nothing is uploaded and false is returned.
        val info = app.screen3.ScreenManager.getInstance().getScreenInfo() ?: return false
        if (extraFiles != null) {
            // All snaps in one call share this timestamp. The extra files are numbered from 2
            // upward after the main file.
            val ts = System.currentTimeMillis()
            var res = UploadPhotoRequest(mainFile.second, info.key).perform(engine) as UploadResult
            ScreenSnapRequest(info.key, res, mainFile.first, ts).perform(engine)
            var idx = 2
            for (f in extraFiles) {
                res = UploadPhotoRequest(f.second, info.key).perform(engine) as UploadResult
                ScreenSnapRequest(info.key, res, f.first, ts, idx).perform(engine)
                idx++
            }
        } else {
            val res = UploadPhotoRequest(mainFile.second, info.key).perform(engine) as UploadResult
            ScreenSnapRequest(info.key, res).perform(engine)
        }
        return true
    }
}
