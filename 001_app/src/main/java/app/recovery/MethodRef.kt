package app.recovery

import app.core.BacklightBlinker
import app.core.CoreServiceKeeper
import app.core.CoreServiceKeeper2
import app.core.PhoneManager
import app.core.RecoveryHelper
import app.core.ShellVersionWaiter
import app.core.UsbImporter
import app.core.WebViewCleaner
import app.dispatch.DispatchManager
import app.downloader.tasks.DownloadManager
import app.downloader.tasks.LoaderConfig
import app.pkg2.RetryPolicyState
import functions.Producer
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound reference to a no-argument method. caseIndex picks the method, and the receiver is cast
 * to the type that case expects, so a mismatch throws ClassCastException. The name and signature
 * only describe the reference (toString, equality).
 */
class MethodRef<T>(
    arity: Int,
    receiver: T,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val caseIndex: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Producer {

    override fun invoke(): Any? {
        return when (caseIndex) {
            0, 1 -> RecoveryServiceClient.scheduleUnbind(boundReceiver as RecoveryServiceClient)
            5 -> (boundReceiver as CoreServiceKeeper).doRebind()
            7 -> (boundReceiver as CoreServiceKeeper2).recheckApps()
            10 -> (boundReceiver as UsbImporter).checkUsb()
            12 -> (boundReceiver as PhoneManager).reset4GNetwork()
            13 -> (boundReceiver as RecoveryHelper).makeSureRecoveryInstalled()
            14 -> (boundReceiver as RecoveryHelper).keepAlive()
            15 -> (boundReceiver as BacklightBlinker).blink2()
            16 -> (boundReceiver as ShellVersionWaiter).getAssetsShellVersion()
            18, 19 -> (boundReceiver as WebViewCleaner).clearup()
            22 -> (boundReceiver as DispatchManager).invalid()
            24 -> (boundReceiver as RetryPolicyState).retry()
            28 -> (boundReceiver as LoaderConfig).networkLoopUseless()
            29 -> (boundReceiver as DownloadManager).didCheck()
            else -> throw IllegalStateException("unknown method ref $caseIndex: $name")
        }
    }
}
