package app.runtime

import android.content.Context
import app.job.MessageLoop

// Top-level names for the globals, as the Kotlin callers import them.
val mainScope: MessageLoop
    get() = AppGlobals.mainLoop

val apiScope: MessageLoop
    get() = AppGlobals.apiLoop

val kotlinApplication: Context
    get() = AppGlobals.appCxt
