package app.screen2

import android.os.ParcelFileDescriptor
import app.job.MessageLoop

/**
 * One way the screen client reaches the server's screen state: ScreenModule (the "screen" module
 * over IPC) or OldScreenService (the legacy IScreenService). Whatever it learns goes to listener.
 */
interface ScreenImpl {
    var listener: ScreenListener?

    fun prepare()

    fun openFile(url: String): ParcelFileDescriptor?

    fun teardown()

    fun registerListener(l: ScreenListener) {
        listener = l
    }

    /** Starts fetching; the loop is where results are delivered. */
    fun start(loop: MessageLoop) {
        prepare()
    }

    fun start() {
        prepare()
    }

    /** Fetches the state again. */
    fun requestUpdate() {
        prepare()
    }
}

/** Where the impls deliver: the client's forwarder. */
typealias ScreenListener = ScreenForwarder

/** The IScreenCallback the ScreenModule registers. */
typealias ScreenModuleCallback = ScreenCallbackStub

/** The legacy IScreenClient the OldScreenService registers. */
typealias OldScreenCallback = ScreenClientStub
