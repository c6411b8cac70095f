/*
 * Implements a shell command in two modes chosen by the constructor's v. With 0 it prints the
 * host's stored and debug configs, reports the default content files, and sets or removes debug
 * configs. Any other value takes the screen branch, which prints device, rotation and fetch state,
 * tries to unlock the screen, or changes the host's forced rotation support. v == 1 also names the
 * command "screen", any other value "config". Replies go back through the RunContext; removals and
 * rotation changes are posted to the API scope, while setDebugConfig runs on the calling thread.
 */
package app.screen3

import android.app.KeyguardManager
import android.os.Build
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemProperties
import adb.ActivityManagerHolder
import adb.ServiceProxy
import app.pkg2.AppUtils as FileUtils
import ipc.ActivityManagerProxy as ActivityManagerModuleProxy
import ipc.ActivityManagerModule as IActivityManagerModule
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.RunContext
import app.binding.ParcelDecoder as Tools
import app.binding.BoundFunction as TwoArgTask
import org.json.JSONObject

class ScreenConfigCmd(val host : ScreenManager, startArgs : Array<String>, v : Int) : BaseCommand(if (v == 1) "screen" else "config", if (v == 1) "Show screen state" else "Show config info", startArgs) {
    val kind = v

    /**
     * Reports one file slot of a config item. A missing or empty key gives "not exist", an
     * existing file gives its formatted size, and an absent file gives "downloading" when
     * host.downloadTasks holds a task for the same URL, else "missing!!!".
     */
    fun fileState(item : JSONObject, key : String) : String {
        val url = item.optString(key).takeIf { it.isNotEmpty() } ?: return "not exist"
        val file = host.downloadFile(url)
        return if (!file.exists()) if (host.downloadTasks[url] != null) "downloading" else "missing!!!" else FileUtils.formatSize(file.length())
    }

    override fun handleCmd(context : RunContext, c : ArgParser) {
        when (kind) {
            0 -> {
                // With no parameters at all the configs are dumped; parameters without positional
                // args, for example only options, fall through to "Wrong cmd".
                if (c.rawParams.isEmpty()) {
                    val sc = host.configInfo
                    val hand = host.debugConfigInfo
                    val outCb = { str : String -> context.reply(str) }
                    val sb = StringBuilder()
                    sc?.let { cinfo ->
                        sb.append("\nFound "); sb.append(cinfo.configs.size); sb.append(" configs, version: "); sb.append(cinfo.version); sb.append("\n")
                        for ((key, value) in cinfo.configs) {
                            sb.append(key); sb.append(":\n"); sb.append(value); sb.append("\n")
                        }
                    }
                    if (hand.configs.isNotEmpty()) {
                        sb.append("\nFound "); sb.append(hand.configs.size); sb.append(" debug configs, version: "); sb.append(hand.version); sb.append("\n")
                        for ((key, value) in hand.configs) {
                            sb.append(key); sb.append(":\n"); sb.append(value); sb.append("\n")
                        }
                    }
                    // With no stored config this message is appended to the text built above, debug
                    // configs included.
                    if (sc == null) {
                        outCb(sb.toString() + "\nNo config found!")
                        return
                    }
                    // The default content section appears only when the stored config has a
                    // "default_play" entry; the "video-vr" line reads the "video_url_v1" key.
                    sc["default_play"]?.let { item ->
                        sb.append("------- Default content state ------\n")
                        sb.append("image-h :"); sb.append(fileState(item, "img_url_h"))
                        sb.append("\nimage-v :"); sb.append(fileState(item, "img_url_v"))
                        sb.append("\nvideo-h :"); sb.append(fileState(item, "video_url_h"))
                        sb.append("\nvideo-v :"); sb.append(fileState(item, "video_url_v"))
                        sb.append("\nvideo-vr:"); sb.append(fileState(item, "video_url_v1"))
                        sb.append("\n")
                    }
                    outCb(sb.toString())
                } else if (c.args.size < 1) {
                    context.reply("Wrong cmd")
                } else if ("set" == c.args[0]) {
                    // Needs exactly three args, for example: set play {"a":1}; any other count
                    // shows help.
                    if (c.args.size != 3) postHelp(context) else {
                        val k = c.args[1] as String
                        val value = c.args[2] as String
                        // JSONObject(value) throws for anything but JSON object text, so a value
                        // like [1] or plain text is refused before it is stored.
                        try {
                            JSONObject(value)
                        } catch (e : Throwable) {
                            context.reply("value must be json: $value")
                            return
                        }
                        "set debug config[$k] => $value".let { msg ->
                            if (Tools.isDebugEnabled()) {
                                Tools.logDebug("ScreenManager", null, msg, null)
                            }
                        }
                        host.setDebugConfig(k, value)
                    }
                } else if ("remove" == c.args[0]) {
                    // Needs exactly two args, remove and the key. The removal runs later on the
                    // API scope, and this branch sends no reply.
                    if (c.args.size != 2) context.reply("wrong remove params") else {
                        val key = c.args[1] as String
                        AppGlobals.getApiScope().post(FunctionTask { host.removeDebugConfig(key) })
                    }
                } else postHelp(context)
            }
            else -> {
                if (c.rawParams.isEmpty()) {
                    val sb = StringBuilder()
                    sb.append("\n")
                    // Only on this model is the DMI product name added; an unreadable file yields
                    // an empty line.
                    if ("SHOWTOP_x86" == Build.MODEL) {
                        val productName = FileUtils.readFile("/sys/class/dmi/id/product_name") ?: ""
                        sb.append("-------- x86 device -------\n")
                        sb.append(productName.trim().toString()); sb.append("\n")
                    }
                    sb.append("-------- screen info -------\n")
                    sb.append(host.screenInfo); sb.append("\n")
                    sb.append("-------- flip screen -------\n")
                    // Prints true only when persist.sys.screentype is 1; when the property is
                    // unset it defaults to 0 and prints false.
                    sb.append(SystemProperties.getInt("persist.sys.screentype", 0) == 1); sb.append("\n")
                    sb.append("-------- fetch state -------\n")
                    sb.append(host.fetchState); sb.append("\n")
                    sb.append("-------- screen rotate impls -------\n")
                    // A non-null forceSupportRotate is shown as a banner before the rotator list.
                    host.forceSupportRotate?.let { sxForce ->
                        sb.append("\n")
                        sb.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n")
                        sb.append("!!! This screen changed force support rotate settings[").append(sxForce).append("] !!!\n")
                        sb.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\n")
                    }
                    // One line per registered rotator: its screen name and the rule string
                    // returned by its getRotatorName.
                    for (sx in host.rotators.values) {
                        sb.append(sx.screenName); sb.append(" -> "); sb.append(sx.rotatorName); sb.append("\n")
                    }
                    context.reply(sb.toString())
                } else if (!c.args.isEmpty() && c.args[0] == "unlockScreen") {
                    var suc = false
                    val module = ActivityManagerHolder.getInstance().service as IActivityManagerModule?
                    if (module != null && ServiceProxy.isVersionAtLeast(115)) {
                        try {
                            val proxy = module as ActivityManagerModuleProxy
                            val data = Parcel.obtain()
                            val reply = Parcel.obtain()
                            val result : Boolean
                            try {
                                data.writeInterfaceToken("ashy.earl.valberen.module.IActivityManagerModule")
                                data.writeInt(0)
                                proxy.remote.transact(11, data, reply, 0)
                                // readException rethrows a failure reported by the remote side
                                // before the result int is read; a non-zero int counts as success.
                                reply.readException()
                                result = reply.readInt() != 0
                            } finally {
                                reply.recycle()
                                data.recycle()
                            }
                            // suc is set only after a complete reply; a RemoteException anywhere
                            // above skips this line and leaves suc false.
                            suc = result
                        } catch (ignored : RemoteException) {}
                    }
                    // The keyguard state is read separately, so the reply shows the lock state
                    // even when the unlock call failed or was skipped.
                    val keyguard = AppGlobals.getAppContext().getSystemService("keyguard") as KeyguardManager
                    context.reply("unlock screen rst: $suc, locked: ${keyguard.isKeyguardLocked}")
                } else {
                    // Params other than a leading "unlockScreen" arrive here. "-f true" or "-f 1"
                    // gives true, any other -f value gives false, and a missing -f or no options
                    // give null. The value and the context then go to host.changeSupportRotate on
                    // the API scope.
                    val forceB = if (!c.options.isEmpty()) (c.options["-f"] as String?)?.let { fv ->
                        fv == "true" || fv == "1"
                    } else null
                    AppGlobals.getApiScope().post(TwoArgTask(host::changeSupportRotate, forceB, context))
                }
            }
        }
    }
}
