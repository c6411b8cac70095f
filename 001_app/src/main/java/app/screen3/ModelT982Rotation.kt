package app.screen3

import android.os.Build
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.base.IndexedTask
import app.binding.ParcelDecoder as Tools
import com.dorsazo.data.ScreenInfo

@Suppress("ClassName")
class ModelT982Rotation(name : String) : NormalRotator(name) {
    override fun getRotatorName() = "model.in(Acme_T982)"
    override fun supportsRotation() = Build.MODEL == "Acme_T982"
    override fun rotate(v : Int) {
        // Nothing happens when the screen already has this orientation.
        if (!isSameOrientation(v)) {
            val newOrientation = ScreenInfo.orientationName(v)
            "ScreenManager~ rotateScreen[$screenName] to: $newOrientation".let { msg ->
                if (Tools.isDebugEnabled()) {
                    Tools.logDebug("screen", null, msg, null)
                }
            }
            // The rotation is handed to Threads, so this method returns before it completes.
            AppGlobals.getWorkerLoop().post(FunctionTask { IndexedTask(13, this).run() })
        }
    }
}
