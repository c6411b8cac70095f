package app.ipc

import android.os.IBinder
import android.os.IInterface

/**
 * com.dorsazo.module.dispatch.IDispatchCallback, the client callback of the dispatch module
 * (ModuleStub kind 2). DispatchNotifier writes the one-way calls itself onto remote: code 2
 * (screenId: Long, DispatchVersion?).
 */
interface IDispatchCallback : IInterface {
    val remote: IBinder
}
