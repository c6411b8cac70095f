/*
 * Provides the pm-install shell command, which downloads a package from an http or https url and
 * installs it. On A/B-capable devices with the ROM option it installs the package as a streamed
 * system update; otherwise it installs it from a downloaded file. One command object allows a
 * single install at a time: currentInstall is set and cleared under the object's monitor, and
 * finishAction is the only code that clears it and unregisters the task from the shared pool. The
 * argument abort targets the running install instead of starting one. Download and install run
 * outside the lock, so an abort request can get in while they are in progress.
 */
package app.console

import android.os.Build
import android.os.SystemProperties
import app.binding.ParcelDecoder
import okhttp3.OkHttpClient
import app.job.MessageLoop
import app.pkg3.AbRomInstaller
import app.pkg3.AbStateListener
import app.shell.AbortException
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.shell.ShellDomain
import app.util6.ArrayUtils
import com.dorsazo.module.shell.CmdInfo
import monitor.SystemApiImpl
import java.io.File

class PackageInstallCmd(info: CmdInfo, loop: MessageLoop) : BaseCommand(info, loop) {
    /**
     * Holds the install in progress, or null when there is none; it is read and written only while
     * holding this command's monitor.
     */
    var currentInstall: PackageInstaller? = null

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        // Two value-taking options are folded into the flag-plus-positional form. For example, the
        // ROM option with a url value adds --installRom and appends the url as a positional
        // argument. The later single-positional check and flag lookups then treat both spellings
        // alike.
        run {
            val temp = parser.getOption("-forceByJordan", "")
            val values = parser.positional
            val flags = parser.flags
            if (!temp.isNullOrEmpty()) {
                flags.add("--forceByJordan")
                values.add(temp)
            }
        }
        run {
            val temp = parser.getOption("-installRom", "")
            val values = parser.positional
            val flags = parser.flags
            if (!temp.isNullOrEmpty()) {
                flags.add("--installRom")
                values.add(temp)
            }
        }
        // Exactly one positional argument is required, either a url or the word abort; anything
        // else posts the help text.
        if (parser.positional.size != 1) {
            postHelp(context)
            return
        }
        val url = parser.positional[0]
        val installer: PackageInstaller
        // The busy check, the pool registration and setting currentInstall happen in one locked
        // block, so two concurrent calls cannot both start an install.
        synchronized(this) {
            if (url == "abort") {
                if (currentInstall == null) {
                    context.error("no ongoing install!")
                } else {
                    currentInstall!!.context.info("install abort by " + context.tag)
                    context.info(
                        "install aborted, old installer:" + currentInstall!!.context.tag + ", install-url:" + currentInstall!!.url
                    )
                    // This only signals the task; the installer's onAbort override stops any A/B
                    // downloader and releases the slot through finishAction.
                    currentInstall!!.abort(context.tag)
                }
                return
            }
            if (currentInstall != null) {
                context.error(
                    currentInstall!!.context.tag + " is installing " + currentInstall!!.url +
                            ", you need wait or abort install vir 'earl:pm-install abort' or 'server:abort <num>'"
                )
                return
            }
            if (!url!!.startsWith("http://", false) &&
                !url.startsWith("https://", false)
            ) {
                context.error("unsupported install url:$url")
                return
            }
            val forceInstall = parser.flags.contains("--forceByJordan")
            val installRom = parser.flags.contains("--installRom")
            val forceCopyToSdcard = parser.flags.contains("--forceCopyToSdcard")
            val forceChangeEnv = parser.flags.contains("--forceChangeEnv")
            installer = PackageInstaller(
                this, context, url, forceInstall, installRom, "pm-install/" + context.tag + ": " +
                    ArrayUtils.join(parser.rawParams), forceCopyToSdcard, forceChangeEnv
            )
            // A non-null result from the shared pool is an error message; the installer is then
            // not recorded and currentInstall stays null.
            val error = ShellDomain.getSharedPool().register(installer)
            if (error != null) {
                context.error(error)
                return
            }
            currentInstall = installer
        }

        // A device counts as A/B when its model is in the installer's device list. One specific
        // model is A/B unless a persistent property disables it, and every other model follows the
        // ro.product.ab_update property.
        var isAB = ArrayUtils.contains(AbRomInstaller.DEVICE_IDS, Build.MODEL)
        if (!isAB) {
            isAB = if (Build.MODEL == "Dorsazo_T982") {
                !SystemProperties.getBoolean("persist.sys.tmp_disable_ab", false)
            } else {
                SystemProperties.getBoolean("ro.product.ab_update", false)
            }
        }
        // Only ROM installs on A/B devices use the streaming downloader. Everything else,
        // including ROM files on non-A/B devices, is first downloaded to disk and then passed to
        // install.
        if (isAB && installer.installRom) {
            val downloader = AbRomInstaller()
            installer.downloader = downloader
            try {
                downloader.start(
                    installer.url, object : AbStateListener {
                        // Each state update is relayed to the installer so that it reaches the
                        // shell that requested the install.
                        override fun onAbStateChanged(state: Int, errorCode: Int, info: String) {
                            installer.abStateListener(state, info, errorCode)
                            // 6 (applied, needs reboot) and 7 to 9 (failed) end the install.
                            if (state >= 6) finishAction(this@PackageInstallCmd, installer)
                        }
                    }
                )
            } catch (e: Throwable) {
                // A failed start releases the slot right away, so the next pm-install is not
                // refused as busy.
                if (e is AbortException) {
                    context.error("Download abort by " + e.reason)
                } else {
                    context.error("Download failed:" + e.message)
                }
                finishAction(this, installer)
            }
        } else {
            val target: File
            try {
                // If the download fails, the slot is released and the command ends here; install
                // is not attempted.
                target = installer.downloadApk(installer.url)
            } catch (e: Throwable) {
                if (e is AbortException) {
                    context.error("Download abort by " + e.reason)
                } else {
                    context.error("Download failed:" + e.message)
                }
                finishAction(this, installer)
                return
            }
            // The finally block releases the slot whether install returns, throws or is aborted.
            try {
                installer.install(target)
            } catch (e: Throwable) {
                if (e is AbortException) {
                    context.error("Install abort by " + e.reason)
                } else {
                    context.error("Install failed:" + e.message)
                }
                return
            } finally {
                finishAction(this, installer)
            }
        }
    }

    companion object {
        @JvmField
        val utils = SystemApiImpl(11)
        @JvmField
        var client: OkHttpClient? = null

        @JvmStatic
        fun finishAction(handler: PackageInstallCmd, action: PackageInstaller) {
            synchronized(handler) {
                val existAction = handler.currentInstall
                if (existAction === action) {
                    handler.currentInstall = null
                    ShellDomain.getSharedPool().remove(action)
                } else {
                    val message = "PackageInstallHandler~ actionFinish, unknow action: $action vs $existAction"
                    if (ParcelDecoder.hasLogger()) {
                        ParcelDecoder.logInfo("base", null, message, null)
                    }
                }
            }
        }

        @JvmField
        val installCmdInfo: CmdInfo = CmdInfo(
            "pm-install",
            "Install package[apk, rom]",
            arrayOf(
                "pm-install <url/abort> [--installRom/--forceCopyToSdcard/--forceChangeEnv]",
                "url: Online package url, support http/https",
                "abort: abort current install or download",
                "--installRom: The url is a ROM ota file",
                "--forceCopyToSdcard: force copy ota file to sdcard before update",
                "--forceChangeEnv: force install server apk when env not same"
            )
        )
    }
}
