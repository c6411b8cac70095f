package collect

import app.binding.ParcelDecoder
import app.runtime.AppGlobals

/** Set up once in each secondary process that attaches the runtime. */
class CollectService private constructor() {
    var inited = false
        private set

    fun init() {
        if (inited) return
        inited = true
        ParcelDecoder.logWarning("collect", null, "init in ${AppGlobals.getProcessName()}", null)
    }

    companion object {
        @JvmField
        val instance = CollectService()
    }
}
