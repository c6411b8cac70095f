/*
 * Shell task named sync-time carrying the requested server; abort does nothing.
 */
package app.netcore2

import app.shell.CancellableTask

class SyncTimeRequest(val byWho: String) : CancellableTask("sync-time") {
    override fun onAbort(byWho: String) {
    }
}
