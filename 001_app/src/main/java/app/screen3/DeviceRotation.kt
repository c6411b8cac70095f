/*
 * Rotates the screen for one device family, chosen by the integer variant, and every method
 * branches on that same value. getRotatorName describes each variant's device rule, and
 * supportsRotation tests that rule against Build fields or the package name. rotate turns the
 * caller's rotation code into the form the device expects and applies it. It does so either
 * directly (window manager, shell command, broadcast, binder calls, reflection) or by handing a
 * task to ValbeRenClient.runWhenConnected, often only after a system property shows that the
 * orientation differs. tryHandle sets the layout transaction's animation itself for variants 0 and
 * 8 and otherwise defers to ScreenRotator.
 */
package app.screen3

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.os.SystemProperties
import adb.ValbeRenClient
import adb.RuntimeModule
import adb.SettingsModule
import adb.SystemPropertiesModule
import adb.WindowManagerHolder
import app.binding.ParcelDecoder
import app.runtime.AppGlobals
import app.screen.SystemApiProxy
import com.dorsazo.data.ScreenInfo
import ipc.WindowLayoutBuilder
import monitor.CommandTask
import monitor.UrgentTask
import app.screen3.HwRotateTask as FinishCallback

/**
 * 按设备型号选择的屏幕旋转实现，variant 决定具体设备的处理方式。
 */
public class DeviceRotation(screenName: String, val variant: Int) : ScreenRotator(screenName) {
    /**
     * Returns a readable description of the rule that supportsRotation checks for the same
     * variant. Any variant outside 0..13 falls to the last rule, so this when and the one in
     * supportsRotation must stay in step.
     */
    public override fun getRotatorName(): String =
        when (variant) {
            0 -> "model.in(ZL-ZNPQ200-MW9)"
            1 -> "model.in(ZLP86Ni)"
            2 -> "device in(Hi3751V351, Hi3751V350)"
            3 -> "device == Hi3751V551 | Hi3751V811 | Hi3751V560"
            4 -> "model.contains(dorsazo-jk3288)"
            5 -> "model.in(rk3399-all, st-jk3399-01)"
            6 -> "lite-player"
            7 -> "model.in(nt7256x)"
            8 -> "model.in(st-S700-01)"
            9 -> "model.in(st-968-p301-01)"
            10 -> "model.in(rk3399-mid)"
            11 -> "model.in(st-tvp560-01)"
            12 -> "model.in(st-tx3188-01)"
            13 -> "model == st-tx3368box-01"
            else -> "model.in(st-tx3399-01)"
        }

    /**
     * Decides whether this variant fits the running device, mostly by exact comparison of
     * Build.MODEL or Build.DEVICE.
     */
    public override fun supportsRotation(): Boolean =
        when (variant) {
            0 -> Build.MODEL == "ZL-ZNPQ200-MW9"
            1 -> Build.MODEL == "ZLP86Ni"
            2 -> Build.DEVICE == "Hi3751V351" || Build.DEVICE == "Hi3751V350"
            3 -> {
                // Builds whose incremental version starts with the given prefix are excluded.
                // Because && binds tighter than ||, the model exclusion applies only to the third
                // device name, and that model is matched by variant 11 instead.
                !Build.VERSION.INCREMENTAL.startsWith("eng.alex.doe") &&
                    (Build.DEVICE == "Hi3751V551"
                        || Build.DEVICE == "Hi3751V811"
                        || Build.DEVICE == "Hi3751V560" && Build.MODEL != "st-tvp560-01")
            }
            // Matches by substring rather than equality, so any model name that contains this text
            // qualifies.
            4 -> Build.MODEL.contains("dorsazo-jk3288")
            5 -> Build.MODEL == "rk3399-all" || Build.MODEL == "st-jk3399-01"
            // This branch ignores the hardware entirely: it holds for every package name except
            // the fixed one.
            6 -> AppGlobals.packageName != "com.dorsazo.server"
            7 -> Build.MODEL == "nt7256x"
            8 -> Build.MODEL == "st-S700-01"
            9 -> Build.MODEL == "st-968-p301-01"
            10 -> Build.MODEL == "rk3399-mid"
            11 -> Build.MODEL == "st-tvp560-01"
            12 -> Build.MODEL == "st-tx3188-01"
            13 -> Build.MODEL == "st-tx3368box-01"
            else -> Build.MODEL == "st-tx3399-01"
        }

    /**
     * Each branch maps the incoming code through its own table, and codes the table does not list
     * fall to its else entry, which is 0, "0" or "landscape". Order inside the when is irrelevant
     * because each case matches one exact value, and the else branch covers every variant above 13
     * or below 0.
     */
    public override fun rotate(rotation: Int) {
        when (variant) {
            0 -> {
                // There are only two targets here: codes 1 and 2 give 2, and every other code
                // gives 0.
                val targetRotation = if (rotation == 1 || rotation == 2) 2 else 0
                val wm = WindowManagerHolder.instance
                // The rotation is queued through ValbeRenClient rather than applied here. The
                // original code is passed along with the converted value.
                ValbeRenClient.runWhenConnected(ScreenRotateTask(
                    wm,
                    targetRotation,
                    this, rotation, 0))
            }
            1 -> {
                // Swaps 1 and 3 and maps 4 to 2. Code 2 and any unknown code become 0.
                val targetRotation = when (rotation) {
                    1 -> 3
                    3 -> 1
                    4 -> 2
                    else -> 0
                }
                val wm = WindowManagerHolder.instance
                // FinishCallback is the import alias for HwRotateTask. The last argument is 0
                // here, while variant 4 passes 1 to the same task.
                ValbeRenClient.runWhenConnected(FinishCallback(
                    wm,
                    targetRotation,
                    this, rotation,
                    SystemPropertiesModule.instance, 0))
            }
            2 -> {
                val wm = WindowManagerHolder.instance
                // The two property flags select one of four remappings below. The same block
                // recurs in variants 3, 6, 11 and 13, so a change to one should be mirrored in the
                // others.
                val isScreenType2  = SystemProperties.getInt("persist.sys.screentype", 0) == 1
                val isRotate180 =  SystemProperties.getInt("persist.sys.fliphv", 0) == 1
                // With neither flag set, the code passes through untouched, even if it is out of
                // range. Screen type alone swaps 1 with 3 and 2 with 4, both flags swap 1 with 4
                // and 2 with 3, and flip alone swaps 1 with 2 and 3 with 4. Unknown codes become 0
                // whenever a flag is set.
                val finalRotation = if (!isScreenType2 && !isRotate180) {
                    rotation
                } else if (!isRotate180) {
                    when (rotation) {
                        1 -> 3
                        2 -> 4
                        3 -> 1
                        4 -> 2
                        else -> 0
                    }
                } else if (isScreenType2) {
                    when (rotation) {
                        1 -> 4
                        2 -> 3
                        3 -> 2
                        4 -> 1
                        else -> 0
                    }
                } else {
                    when (rotation) {
                        1 -> 2
                        2 -> 1
                        3 -> 4
                        4 -> 3
                        else -> 0
                    }
                }
                // Converts the adjusted code into the window manager's value. Example: rotation 1
                // with screen type set and flip clear gives finalRotation 3, and then
                // targetRotation 2.
                val targetRotation = when (finalRotation) {
                    2 -> 3
                    3 -> 2
                    4 -> 1
                    else -> 0
                }
                // This is applied at once, unlike the queued variants, and without first comparing
                // against the current rotation.
                wm.setDisplayRotation(targetRotation)
                if (ParcelDecoder.hasLogger()) {
                    // The log names the requested rotation, not the remapped one.
                    val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                    ParcelDecoder.logWarning("screen", null, msgString, null)
                }
            }
            3 -> {
                val isScreenType2  = SystemProperties.getInt("persist.sys.screentype", 0) == 1
                val isRotate180 =  SystemProperties.getInt("persist.sys.fliphv", 0) == 1
                val nextOrientation = if (!isScreenType2 && !isRotate180) {
                    rotation
                } else if (!isRotate180) {
                    when (rotation) {
                        1 -> 3
                        2 -> 4
                        3 -> 1
                        4 -> 2
                        else -> 0
                    }
                } else if (isScreenType2) {
                    when (rotation) {
                        1 -> 4
                        2 -> 3
                        3 -> 2
                        4 -> 1
                        else -> 0
                    }
                } else {
                    when (rotation) {
                        1 -> 2
                        2 -> 1
                        3 -> 4
                        4 -> 3
                        else -> 0
                    }
                }
                // The same name builds the logo path, is compared with the stored property and is
                // handed to the queued task.
                val orientName = when (nextOrientation) {
                    2 -> "upsideDown"
                    3 -> "seascape"
                    4 -> "portrait"
                    else -> "landscape"
                }
                // 切换开机logo
                RuntimeModule.runShell(
                    "sample_pdm 2 /system/etc/orientation/${orientName}_logo.jpg")
                // An unset property reads as landscape. For example, code 1 with both flags clear
                // maps to landscape and returns early on such a device, after only the logo has
                // been switched.
                val currentOrientaion = SystemProperties.get(
                    "persist.sys.screenorientation", "landscape")

                if (currentOrientaion == orientName) {
                    // 不用重设
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(rotation)}], no need rotate!"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                    return
                }
                val sysProps = SystemPropertiesModule.instance
                if (ParcelDecoder.hasLogger()) {
                    val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                    ParcelDecoder.logWarning("screen", null, msgString, null)
                }
                // This variant passes 4 as the last argument to CommandTask, while variant 12
                // passes 5 together with a degree string instead of a name.
                ValbeRenClient.runWhenConnected(CommandTask(
                    sysProps, orientName,
                    this, 4))
            }
            4 -> {
                // This is the same table as the second stage of variant 2 (2 and 3 swap, 4 becomes
                // 1, everything else becomes 0), but no property-based remapping is applied first.
                val targetRotation = when (rotation) {
                    2 -> 3
                    3 -> 2
                    4 -> 1
                    else -> 0
                }
                val wm = WindowManagerHolder.instance
                ValbeRenClient.runWhenConnected(FinishCallback(
                    wm,
                    targetRotation,
                    this,
                    rotation,
                    SystemPropertiesModule.instance,
                    1))
            }
            5 -> {
                // A degree string and a numeric id come from the same code: for example, 2 gives
                // "270" and id 3, and 4 gives "90" and id 1.
                val currentOrientaion = when (rotation) {
                    2 -> "270"
                    3 -> "180"
                    4 -> "90"
                    else -> "0"
                }
                val rotationId = when (rotation) {
                    2 -> 3
                    3 -> 2
                    4 -> 1
                    else -> 0
                }
                // Only the degree string is compared with the stored property, which reads as "0"
                // when absent. The id is passed to the task twice.
                if (SystemProperties.get("persist.sys.orientation", "0") != currentOrientaion) {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                    ValbeRenClient.runWhenConnected(RotationApplyTask(
                        currentOrientaion,
                        rotationId,
                        rotationId))
                } else {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(rotation)}], no need rotate!"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                }
            }
            6 -> {
                // The proxy is read while holding the manager's monitor. When it is null, the
                // whole request is dropped without logging.
                val manager = ScreenManager.shared
                val api: SystemApiProxy? = synchronized(manager) { manager.lanIpReporter }
                if (api != null) {
                    val isScreenType2  = SystemProperties.getInt("persist.sys.screentype", 0) == 1
                    val isRotate180 =  SystemProperties.getInt("persist.sys.fliphv", 0) == 1
                    val realRotation = if (!isScreenType2 && !isRotate180) {
                        rotation
                    } else if (!isRotate180) {
                        when (rotation) {
                            1 -> 3
                            2 -> 4
                            3 -> 1
                            4 -> 2
                            else -> 0
                        }
                    } else if (isScreenType2) {
                        when (rotation) {
                            1 -> 4
                            2 -> 3
                            3 -> 2
                            4 -> 1
                            else -> 0
                        }
                    } else {
                        when (rotation) {
                            1 -> 2
                            2 -> 1
                            3 -> 4
                            4 -> 3
                            else -> 0
                        }
                    }
                    val targetRotation = when (realRotation) {
                        2 -> 3
                        3 -> 2
                        4 -> 1
                        else -> 0
                    }
                    val binder = api.binder
                    // 读取当前旋转（transaction 4）
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    // The interface token goes first, as the AIDL convention requires.
                    // readException rethrows any exception reported by the remote side before the
                    // int is read, and finally recycles both parcels whether or not the call
                    // succeeds.
                    val curRotation = try {
                        data.writeInterfaceToken("com.dorsazo.module.screen.ISystemApi")
                        binder.transact(4, data, reply, 0)
                        reply.readException()
                        reply.readInt()
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                    // The set call is skipped when the current rotation already equals the target.
                    // Exceptions from either transaction propagate out of rotate.
                    if (curRotation != targetRotation) {
                        // 设置旋转（transaction 5）
                        val setData = Parcel.obtain()
                        val setReply = Parcel.obtain()
                        try {
                            setData.writeInterfaceToken("com.dorsazo.module.screen.ISystemApi")
                            setData.writeInt(targetRotation)
                            // Only the target value follows the token, and nothing is read from
                            // the reply beyond the exception status.
                            binder.transact(5, setData, setReply, 0)
                            setReply.readException()
                        } finally {
                            setReply.recycle()
                            setData.recycle()
                        }
                    }
                }
            }
            8 -> {
                // SystemProperties.get without a default returns an empty string when a property
                // is unset. On such a device both comparisons below differ, so the task is queued.
                val defaultRotation = SystemProperties.get("persist.sf.default_rotation")
                val hdmiRotation = SystemProperties.get("persist.demo.hdmirotation")
                // These defaults cover code 1 and any unknown code. Each other code sets both a
                // name for the HDMI property and a numeric string for the default-rotation
                // property.
                var curOrientationName = "landscape"
                var toOrientName = "1"
                when (rotation) {
                    2 -> {
                        curOrientationName = "reviseportrait"
                        toOrientName = "2"
                    }
                    3 -> {
                        curOrientationName = "reviselandscape"
                        toOrientName = "3"
                    }
                    4 -> {
                        curOrientationName = "portrait"
                        toOrientName = "0"
                    }
                }
                // The task is queued when either property differs, not only when both do.
                if (curOrientationName != hdmiRotation || toOrientName != defaultRotation) {
                    val sysProps = SystemPropertiesModule.instance
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                    ValbeRenClient.runWhenConnected(UrgentTask(
                        sysProps,
                        toOrientName,
                        curOrientationName,
                        this,
                        1))
                } else {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(rotation)}], no need rotate!"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                }
            }
            9 -> {
                // Code 1 or any unknown code maps to "0", and 2, 3 and 4 map to "3", "2" and "1".
                val currentOrientation = when (rotation) {
                    2 -> "3"
                    3 -> "2"
                    4 -> "1"
                    else -> "0"
                }
                if (SystemProperties.get("persist.sys.rotate") != currentOrientation) {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                    // RotatePropTask receives the constant 2 first and then the value to store.
                    ValbeRenClient.runWhenConnected(RotatePropTask(
                        2,
                        currentOrientation,
                        this))
                } else {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(rotation)}], no need rotate!"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                }
            }
            10 -> {
                val currentOrientation = when (rotation) {
                    2 -> "270"
                    3 -> "180"
                    4 -> "90"
                    else -> "0"
                }
                // The stored value is read with an empty default, so an unset property never
                // matches and the request always proceeds.
                if (SystemProperties.get("persist.sys.hwrotation", "") != currentOrientation) {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                    try {
                        // The manager class is loaded by reflection and built with the application
                        // context. Any failure, including the class being absent on this device,
                        // is caught and only logged, so rotate still returns normally.
                        val cornerStoneCls = Class.forName("android.app.smdt.SmdtManager")
                        val smdtMgr = cornerStoneCls.getConstructor(Context::class.java).newInstance(AppGlobals.appContext)
                        val rotateMth = cornerStoneCls.getDeclaredMethod("setRotation", String::class.java)
                        rotateMth.invoke(smdtMgr, currentOrientation)
                    } catch (err: Throwable) {
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logError("screen", err, "ScreenManager~ rotateScreen[smt3399] failed: ", null)
                        }
                    }
                } else {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(rotation)}], no need rotate!"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                }

            }
            11 -> {
                val isScreenType2  = SystemProperties.getInt("persist.sys.screentype", 0) == 1
                val isRotate180 =  SystemProperties.getInt("persist.sys.fliphv", 0) == 1
                val nextOrientation = if (!isScreenType2 && !isRotate180) {
                    rotation
                } else if (!isRotate180) {
                    when (rotation) {
                        1 -> 3
                        2 -> 4
                        3 -> 1
                        4 -> 2
                        else -> 0
                    }
                } else if (isScreenType2) {
                    when (rotation) {
                        1 -> 4
                        2 -> 3
                        3 -> 2
                        4 -> 1
                        else -> 0
                    }
                } else {
                    when (rotation) {
                        1 -> 2
                        2 -> 1
                        3 -> 4
                        4 -> 3
                        else -> 0
                    }
                }
                // This table differs from variant 12 and from the final branch: code 2 yields "90"
                // and code 4 yields "270", and it is applied after the property-based remapping.
                val currentOrientaion = when (nextOrientation) {
                    2 -> "90"
                    3 -> "180"
                    4 -> "270"
                    else -> "0"
                }
                // The broadcast is sent every time, with no comparison against the current
                // orientation, and the angle travels as a string extra named Angle.
                val intent = Intent()
                intent.setAction("cms.intent.action.ScreenRotation")
                intent.putExtra("Angle", currentOrientaion)
                AppGlobals.appContext.sendBroadcast(intent)
                if (ParcelDecoder.hasLogger()) {
                    val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                    ParcelDecoder.logWarning("screen", null, msgString, null)
                }
            }
            12 -> {
                val currentOrientaion = when (rotation) {
                    2 -> "270"
                    3 -> "180"
                    4 -> "90"
                    else -> "0"
                }
                // This performs the same check as variant 10 on the same property, but the change
                // is queued through CommandTask instead of being made by a reflective call.
                if (SystemProperties.get("persist.sys.hwrotation", "") != currentOrientaion) {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                    ValbeRenClient.runWhenConnected(CommandTask(
                        SystemPropertiesModule.instance,
                        currentOrientaion,
                        this, 5))
                } else {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(rotation)}], no need rotate!"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                }
            }
            7 -> {
                // This uses the same table as variant 4. Here the settings module, rather than the
                // window manager, goes to ScreenRotateTask, and the last argument is 1 where
                // variant 0 passes 0.
                val targetRotation = when (rotation) {
                    2 -> 3
                    3 -> 2
                    4 -> 1
                    else -> 0
                }
                val settingsTool = SettingsModule.instance
                ValbeRenClient.runWhenConnected(ScreenRotateTask(
                    settingsTool,
                    targetRotation,
                    this, rotation, 1))
            }
            13 -> {
                val isScreenType2  = SystemProperties.getInt("persist.sys.screentype", 0) == 1
                val isRotate180 =  SystemProperties.getInt("persist.sys.fliphv", 0) == 1
                val nextOrientation = if (!isScreenType2 && !isRotate180) {
                    rotation
                } else if (!isRotate180) {
                    when (rotation) {
                        1 -> 3
                        2 -> 4
                        3 -> 1
                        4 -> 2
                        else -> 0
                    }
                } else if (isScreenType2) {
                    when (rotation) {
                        1 -> 4
                        2 -> 3
                        3 -> 2
                        4 -> 1
                        else -> 0
                    }
                } else {
                    when (rotation) {
                        1 -> 2
                        2 -> 1
                        3 -> 4
                        4 -> 3
                        else -> 0
                    }
                }
                // Degrees stay an Int here, unlike the string values elsewhere. For example, code
                // 1 with only screen type set becomes 3, which gives 180.
                val orientDegree = when (nextOrientation) {
                    2 -> 270
                    3 -> 180
                    4 -> 90
                    else -> 0
                }
                val sysPropTool = SystemPropertiesModule.instance
                // This uses a different ScreenRotateTask constructor, one that takes the degrees
                // first and the system-properties module last.
                ValbeRenClient.runWhenConnected(ScreenRotateTask(
                    orientDegree,
                    this, rotation, sysPropTool))
            }
            else -> {
                val currentOrientaion = when (rotation) {
                    2 -> "270"
                    3 -> "180"
                    4 -> "90"
                    else -> "0"
                }
                // The check is against persist.sf.hwrotation with an empty default, so an unset
                // property always leads to the task being queued.
                if (SystemProperties.get("persist.sf.hwrotation", "") != currentOrientaion) {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName] to: ${ScreenInfo.orientationName(rotation)}"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }

                    // The id string runs alongside the degree string: for example, code 3 gives
                    // "180" and "2". Both go to UrgentTask with last argument 2, whereas variant 8
                    // passes 1.
                    val currentOrientationId = when (rotation) {
                        2 -> "3"
                        3 -> "2"
                        4 -> "1"
                        else -> "0"
                    }
                    val sysPropTool = SystemPropertiesModule.instance
                    ValbeRenClient.runWhenConnected(
                        UrgentTask(sysPropTool,
                            currentOrientaion,
                            currentOrientationId,
                            this,
                            2))
                } else {
                    if (ParcelDecoder.hasLogger()) {
                        val msgString = "ScreenManager~ rotateScreen[$screenName]: same orientation:[${ScreenInfo.orientationName(rotation)}], no need rotate!"
                        ParcelDecoder.logWarning("screen", null, msgString, null)
                    }
                }
            }
        }
    }

    /**
     * Variants 0 and 8 claim the transaction by setting its animation themselves and returning
     * true. Every other variant leaves the decision to the superclass.
     */
    public override fun tryHandle(transaction: WindowLayoutBuilder, nextOrientation: Int): Boolean {
        if (variant == 0) {
            transaction.animation = 2
            return  true
        } else if (variant == 8) {
            // Codes 1 and 3 get animation 3, and codes 2 and 4 get 0. Any other code leaves the
            // animation unchanged, yet true is still returned.
            when (nextOrientation) {
                1, 3 -> transaction.animation = 3
                2, 4 -> transaction.animation = 0
            }
            return true
        }
        return super.tryHandle(transaction, nextOrientation)
    }
}
