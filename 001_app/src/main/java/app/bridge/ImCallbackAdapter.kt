package app.bridge

import android.os.RemoteException
import android.os.SystemClock
import app.binding.ParcelDecoder
import app.core.ApiInfoCommand
import app.core.CallInfo
import app.core.CallbackDispatcher
import app.core.EthEnabler
import app.core.GrantPermissionModule
import app.core.ValbeRenService
import app.core.PropReadTask
import app.core.ScreenRecordTask
import app.core.ShellVersionWaiter
import app.core.Tagged
import app.core.ThirdpartReportManager
import app.data.FatalError
import app.data.ScreenFetchState
import app.media.DumpWriter
import app.media.ScreenRecordParam
import app.netcore.EventDispatcher
import app.netcore.DorsazoNetCoreClient as NetCoreClient
import app.netcore.EngineBase
import adb.ServiceProxy
import ipc.PowerManagerInterface
import ipc.PowerManagerProxy
import app.runtime.AppGlobals
import app.screen2.ScreenClient
import app.screen2.ScreenForwarder
import app.screen2.setConfigInfo
import app.screen2.setOnOffs
import com.dorsazo.data.OnOffs
import app.screen3.UploadVideoRequest
import app.shell.FileUploadUtils
import app.shell.ShellDomain
import sorting.ActionBuilder
import app.util4.ByteUtils
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.ScreenInfo
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference; [kind] selects the target member invoked on the receiver. */
class ImCallbackAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

    /**
     * kind selects both the receiver type and how i is cast. A kind paired with the wrong receiver
     * or argument throws ClassCastException. The result is always Unit.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(i: Any?): Any? {
        when (kind) {
            // Kinds 0 to 2 share one target. IpcImImpl passes 1 on disconnect and 2 on connect.
            0, 1, 2 -> (receiver as IpcImImpl).listener?.onStateChanged((i as Number).toInt())
            3 -> {
                (receiver as OldImImpl).listener?.onStateChanged((i as Number).toInt())
            }
            4, 6 -> (receiver as EventDispatcher).dispatchChange((i as Number).toInt())
            5, 7 -> (receiver as EventDispatcher).dispatchError(i as FatalError)
            // If no service is cached, the value is silently dropped.
            8, 9, 10 -> (receiver as NetCoreClient).cachedService?.dispatchChange((i as Number).toInt())
            11, 12, 16 -> setConfigInfo(
                (receiver as ScreenForwarder).client,
                i as ConfigInfo,
                false
            )
            13, 17 -> setOnOffs(
                (receiver as ScreenForwarder).client,
                i as List<OnOffs>,
                false
            )
            14, 15 -> (receiver as ScreenForwarder).onFetchStateChanged(i as ScreenFetchState)
            18, 19 -> (receiver as GrantPermissionModule).checkPermission(i as List<String>)
            20 -> {
                val module = receiver as ValbeRenService
                val infos = i as List<CallInfo>
                // associateBy keeps the last CallInfo for each key. putAll overwrites existing
                // history entries with the same key.
                module.apiHistory.putAll(infos.associateBy { info -> info.key })
                // The history is merged first, then fetchAndStore runs, then the module is marked
                // inited, and only then is the info command posted.
                module.fetchAndStore()
                module.markInited()
                ShellDomain.REGISTRY.domain("earl").post(ApiInfoCommand(ApiInfoCommand.info, null))
            }
            22 -> {
                val param = i as ScreenRecordParam?
                val task = receiver as ScreenRecordTask
                // A null param marks the recording as failed, and nothing is uploaded.
                if (param == null) {
                    task.fail("screen record failed")
                } else {
                    val outputFile = param.outputFile
                    task.screenRecordFile = outputFile
                    val screenInfo: ScreenInfo? = app.screen3.ScreenManager.getInstance().screenState.currentScreenInfo
                    // With no current screen info, the file is stored on the task but no upload is
                    // queued.
                    if (screenInfo != null) {
                        EngineBase.startWithDefaults(
                            UploadVideoRequest(screenInfo.key, screenInfo.id, outputFile, task.label),
                            CallbackDispatcher(0, task),
                            null,
                            null,
                            2
                        )
                    }
                }
            }
            23, 24 -> (receiver as EthEnabler).scheduleRecheck(i as String)
            25 -> (receiver as ThirdpartReportManager).runReport(i as Tagged)
            26 -> (receiver as ThirdpartReportManager).scheduleReport(i as Tagged)
            27 -> ShellVersionWaiter.recheckVersion(receiver as ShellVersionWaiter, i as String)
            else -> PropReadTask.readProp(i as String)
        }
        return Unit
    }
}
