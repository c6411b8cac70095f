/*
 * Builds Android Intent Firewall rules that block every activity, service and broadcast receiver
 * of each installed package that is not exempted, writes them to a file and asks the system to
 * load it. applyWhitelist gathers the exempt names (a fixed list plus the current default input
 * method's package) and classifies each installed package. It hands the components of blocked
 * packages to buildRulesXml and passes the XML to updateConfig, which writes, versions and
 * broadcasts only when the text differs from the stored file. Each run is appended to eventLog
 * through recordEvent, and the fields enabled, version, exemptPackages and eventLog are state
 * shared between these calls.
 */
package monitor

import adb.ActivityManagerHolder
import adb.ServiceProxy
import adb.SettingsModule
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.os.RemoteException
import app.binding.ParcelDecoder
import app.pkg2.AppUtils
import com.dorsazo.server.util.ServerFileProvider as DelayedUnbindBinder
import app.runtime.AppGlobals
import app.util4.Closer
import ipc.ActivityManagerProxy
import java.io.File
import java.io.IOException

/**
 * 管理系统 Intent Firewall 白名单规则。
 */
class IntentFirewallWhitelist {

    /** 是否已启用拦截 */
    var enabled = false

    /** IFW 规则版本号 */
    var version = 0

    /** 强制拦截的包名，不参与白名单和内置应用的豁免判断 */
    val exemptPackages = mutableSetOf<String>()

    /** 最近 50 条事件记录 */
    val eventLog = mutableListOf<IfwEventLog>()

    companion object {
        /**
         * 固定的白名单包名。
         */
        val WHITELIST_PACKAGES = arrayOf(
            "com.dorsazo.server",
            "com.dorsazo.server_recovery",
            "com.dorsazo.settings",
            "com.android.settings",
            "com.dorsazo.leansettings",
            "com.google.android.inputmethod.pinyin"
        )

        /**
         * 不视为关键绑定权限的例外名单。
         */
        val ALLOWED_BIND_PERMISSIONS = setOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE",
            "android.permission.BIND_WALLPAPER",
        )

        /**
         * 按白名单生成并应用 IFW 拦截规则
         */
        fun applyWhitelist(firewall: IntentFirewallWhitelist) : BlockedPackagesResult {
            val logTag = "IntentFirewall"
            val packages = WHITELIST_PACKAGES
            val whitelisted = packages.toList()
            // This flag is set before any other work, so it stays true even if a later step
            // throws.
            firewall.enabled = true
            val data = HashSet(whitelisted)

            // 将当前默认输入法所在的包加入白名单
            val defaultIme = SettingsModule.getInstance().getSetting(2, "default_input_method")
            if (!defaultIme.isNullOrBlank()) {
                val imePackage = defaultIme.substringBefore('/', missingDelimiterValue = defaultIme)
                if (imePackage.isNotEmpty() && data.add(imePackage)) {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logWarning(logTag, null, "applyWhitelist, dynamic IME whitelist: $imePackage", null)
                    }
                }
            }
            val installedPackages = run {
                val appContext = AppGlobals.getAppContext()
                val packageManager = appContext.packageManager

                // Component arrays are requested so that collectComponents and the BIND checks can
                // read activities, receivers and services.
                packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or PackageManager.GET_SERVICES)
            }
            val blockedPackages = ArrayList<String>()
            val activityComponents = ArrayList<String>()
            val serviceComponents = ArrayList<String>()
            val receiverComponents = ArrayList<String>()
            installedPackages.forEach { packageInfo ->
                val packageName = packageInfo.packageName.toString()
                // A non-null reason means the package is left alone and only logged, while null
                // means all of its components are blocked.
                val skipReason: String? = packageInfo.applicationInfo.let { ai ->
                    if (ai == null) {
                        "no applicationInfo"
                    } else {
                        val sourceDir = ai.sourceDir
                        val systemPrefix = "/system/"
                        val vendorPrefix = "/vendor/"
                        val productPrefix = "/product/"
                        val systemExtPrefix = "/system_ext/"
                        val isSystemPath =
                            sourceDir.startsWith(systemPrefix) || sourceDir.startsWith(vendorPrefix)
                                    || sourceDir.startsWith(productPrefix) || sourceDir.startsWith(
                                systemExtPrefix
                            )
                        // Built-in means the APK lives under a system, vendor, product or
                        // system_ext directory, or the app is an updated system app.
                        val isUpdatedSystemApp = ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
                        val isBuiltInApp = isSystemPath || isUpdatedSystemApp
                        // Branches are tried in order and the first match wins. The apex,
                        // system-uid, android-prefixed built-in and overlay exemptions therefore
                        // apply even to packages in exemptPackages, while the whitelist and BIND
                        // checks come after that set.
                        when {
                            sourceDir.startsWith("/apex") -> "apex package"
                            ai.uid == Process.SYSTEM_UID -> "system uid"
                            isBuiltInApp && (packageName.startsWith("com.android.") || packageName.startsWith(
                                "android."
                            )) -> "android system app"
                            // 允许覆盖：OverlayPath vendor/overlay/* product/overlay/*
                            sourceDir.startsWith("/vendor/overlay/") || sourceDir.startsWith("/product/overlay") -> "overlay"
                            // 强制拦截的包不做后续豁免判断
                            firewall.exemptPackages.contains(packageName) -> null
                            // 白名单软件包忽略
                            packageName in data -> "whitelist"
                            // 内置应用仅在声明了关键 BIND 权限时忽略
                            isBuiltInApp -> {
                                // The app is exempted if a service, or failing that a receiver,
                                // declares a permission that starts with android.permission.BIND_
                                // and is not in ALLOWED_BIND_PERMISSIONS; a service match is named
                                // in the reason first. Example: a built-in app whose service
                                // requires BIND_INPUT_METHOD is skipped, while one whose only such
                                // permission is BIND_WALLPAPER is blocked.
                                val service = packageInfo.services?.find { serviceInfo ->
                                    val p = serviceInfo.permission
                                    p != null && p.startsWith("android.permission.BIND_")
                                            && p !in ALLOWED_BIND_PERMISSIONS
                                }?.permission
                                val receiver = packageInfo.receivers?.find { serviceInfo ->
                                    val p = serviceInfo.permission
                                    p != null && p.startsWith("android.permission.BIND_")
                                            && p !in ALLOWED_BIND_PERMISSIONS
                                }?.permission
                                when {
                                    service != null -> "critical BIND ($service)"
                                    receiver != null -> "critical BIND ($receiver)"
                                    else -> null
                                }
                            }
                            else -> null
                        }
                    }
                }

                if (skipReason != null) {
                    // 跳过的程序
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logWarning(logTag, null, "applyWhitelist, ignore $packageName: $skipReason", null)
                    }
                } else {
                    if (ParcelDecoder.isLogEnabled()) {
                        ParcelDecoder.logWarning(logTag, null, "applyWhitelist, block $packageName", null)
                    }
                    blockedPackages.add(packageName)
                    // Each blocked package adds every declared component, in "package/ClassName"
                    // form, to the three lists.
                    collectComponents(packageInfo, packageName, activityComponents, serviceComponents, receiverComponents)
                }
            }
            // One XML document covers all blocked packages, and updateConfig decides whether
            // anything is written or broadcast.
            val changed = firewall.updateConfig(buildRulesXml(activityComponents, serviceComponents, receiverComponents))
            // changed is false when the rules matched the stored file, and the event then carries
            // the previous version.
            firewall.recordEvent(blockedPackages.size, "applyWhitelist", changed)
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning(logTag, null, "applyWhitelist: blocked=${blockedPackages.size}, changed=$changed", null)
            }

            return BlockedPackagesResult(blockedPackages)
        }

        // Groups are emitted in the order activity, service, broadcast, each only when its list is
        // non-empty, with every name placed into a component-filter exactly as given. Example: a
        // single activity "a/a.Main" yields <rules>, one activity element holding one filter, then
        // </rules>. Three empty lists return "<rules></rules>" with no newlines.
        fun buildRulesXml(
            activities: ArrayList<String>,
            services: ArrayList<String>,
            receivers: ArrayList<String>
        ): String {
            if (activities.isEmpty() && services.isEmpty() && receivers.isEmpty()) {
                return "<rules></rules>"
            }

            val builder = StringBuilder()
            builder.append("<rules>\n")

            if (activities.isNotEmpty()) {
                builder.append(" <activity block=\"true\" log=\"true\">\n")
                for (name in activities) {
                    builder.append("  <component-filter name=\"")
                        .append(name)
                        .append("\" />\n")
                }
                builder.append(" </activity>\n")
            }
            if (services.isNotEmpty()) {
                builder.append(" <service block=\"true\" log=\"true\">\n")
                for (name in services) {
                    builder.append("  <component-filter name=\"")
                        .append(name)
                        .append("\" />\n")
                }
                builder.append(" </service>\n")
            }
            if (receivers.isNotEmpty()) {
                builder.append(" <broadcast block=\"true\" log=\"true\">\n")
                for (name in receivers) {
                    builder.append("  <component-filter name=\"")
                        .append(name)
                        .append("\" />\n")
                }
                builder.append(" </broadcast>\n")
            }
            builder.append("</rules>")
            return builder.toString()
        }

        // Appends packageName + "/" + the component's name for each declared activity, receiver
        // and service. A null array from PackageInfo, as when that component type is absent or was
        // not requested, adds nothing.
        fun collectComponents(
            packageInfo: PackageInfo,
            packageName: String,
            outActivities: ArrayList<String>,
            outServices: ArrayList<String>,
            outReceivers: ArrayList<String>
        ) {
            packageInfo.activities?.let { activities ->
                var index = 0
                val activityCount = activities.size
                while (index < activityCount) {
                    outActivities.add(packageName + "/" + activities[index].name)
                    index++
                }
            }
            packageInfo.receivers?.let { receivers ->
                var index = 0
                val receiverCount = receivers.size
                while (index < receiverCount) {
                    outReceivers.add(packageName + "/" + receivers[index].name)
                    index++
                }
            }
            packageInfo.services?.let { services ->
                var index = 0
                val serviceCount = services.size
                while (index < serviceCount) {
                    outServices.add(packageName + "/" + services[index].name)
                    index++
                }
            }
        }
    }


    /** 记录一次事件 */
    fun recordEvent(packagesBlocked: Int, rule: String, changed: Boolean) {
        // The entry records the version field as it currently stands, and only updateConfig
        // advances that field.
        eventLog.add(IfwEventLog(System.currentTimeMillis(), rule, packagesBlocked, version, changed))
        // Removing the oldest entry after each add keeps the log at 50 entries at most.
        if (eventLog.size > 50) eventLog.removeAt(0)
    }

    /**
     * 生成并写入 IFW 规则 XML。
     * @return true 如果内容发生了变化
     */
    fun updateConfig(contentXml: String): Boolean {
        // Identical text returns false before anything is written, so the version setting is not
        // bumped and no broadcast is sent.
        val ifwConfig = File(AppGlobals.getAppContext().filesDir, "config/ifw.xml")
        if (ifwConfig.exists() && Closer.readText(ifwConfig) == contentXml) {
            if (ParcelDecoder.isLogEnabled()) {
                ParcelDecoder.logWarning("IntentFirewall", null, "IFW content unchanged, skip update", null)
            }
            return false
        }
        val ifwFile = File(AppGlobals.getAppContext().filesDir, "config/ifw.xml")
        val ifwFilePath = ifwFile.absolutePath
        AppUtils.writeFileText(ifwFilePath, contentXml)
        // 广播发布
        val intent = android.content.Intent("android.intent.action.UPDATE_INTENT_FIREWALL")
        // The version is read from a persistent setting and saved back to it, so it keeps rising
        // across instances. A missing or non-numeric value counts as 0, giving 1.
        val nextVer = (SettingsModule.getInstance().getSetting(1, "dorsazo_ifw_version")
            ?.toIntOrNull() ?: 0) + 1
        version = nextVer
        SettingsModule.getInstance().putSetting(1, "dorsazo_ifw_version", nextVer.toString())
        intent.putExtra("VERSION", nextVer.toString())
        intent.putExtra("REQUIRED_HASH", "NONE")
        // The file is handed over as a content URI built from this provider path strategy and its
        // authority.
        val strategy = DelayedUnbindBinder.getPathStrategy(AppGlobals.getAppContext(), "com.dorsazo.sfp")
        // Failures from here on throw after the file has been written and the version saved, so
        // the new file stays in place and no broadcast is sent.
        val ifwCanonicalPath = try {
            ifwFile.canonicalPath
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to resolve canonical path for ${ifwFile}")
        }
        var candidateRoot: Map.Entry<String, File>? = null
        for (root in strategy.roots) {
            val path = root.value.path
            // Appending "/" stops a root such as /a/files from matching /a/files2/..., and among
            // matching roots the longest path wins.
            if (DelayedUnbindBinder.normalizePath(ifwCanonicalPath).startsWith(DelayedUnbindBinder.normalizePath(path) + "/") && (candidateRoot == null || path.length > candidateRoot.value.path.length)) {
                candidateRoot = root
            }
        }
        if (candidateRoot == null) {
            throw IllegalArgumentException("Failed to find configured root that contains $ifwCanonicalPath")
        } else {
            val rootPath = candidateRoot.value.path
            // Example: root /d/files and canonical path /d/files/config/ifw.xml give relPath
            // config/ifw.xml. The URI path is then the encoded root key, '/', and config/ifw.xml
            // with its slashes kept.
            val relPath = if (rootPath.endsWith("/")) ifwCanonicalPath.substring(rootPath.length) else ifwCanonicalPath.substring(rootPath.length + 1)
            val encodedSegments = Uri.encode(candidateRoot.key) + "/" + Uri.encode(relPath, "/")
            val realUri = Uri.Builder().scheme("content").authority(strategy.authority).encodedPath(encodedSegments).build()
            intent.setData(realUri)
        }
        // The read grant lets the system receiver open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setComponent(ComponentName("android", "com.android.server.updates.IntentFirewallInstallReceiver"))
        val binder = ActivityManagerHolder.getInstance().binder
        // The broadcast is only attempted when the activity manager binder exists and the version
        // check passes. A RemoteException is dropped, so a true return means the file changed, not
        // that the system loaded it.
        if (binder != null && ServiceProxy.isVersionAtLeast(44)) {
            try {
                (binder as ActivityManagerProxy).sendBroadcast(intent)
            } catch (_: RemoteException) {
            }
        }
        return true
    }

}
