/*
 * Combines static helpers with an instance that meets several platform interfaces, mostly by
 * returning fixed values or by running SystemApi's default bodies. The helpers fall into three
 * groups. Character handlers build tokens on a Tokenizer by changing its flags and buffer.
 * Formatters turn package, timestamp and IP configuration data into text. Network utilities choose
 * a multicast interface, lazily build two shared OkHttp clients, and parse Content-Range headers
 * and JSON files. The quote and token handlers must be called once per input character, in order,
 * because their state stays in the Tokenizer between calls. The only instance state is mode, which
 * decides how parse treats a response body.
 */
package monitor

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import app.console.DownloadTask
import app.console.EthConfigCmd
import app.console.MulticastCommand
import app.console.PackageInfoCmd
import app.console.PackageInstallCmd
import app.expr.ExprHandler
import app.expr.Expression
import okhttp3.OkHttpClient
import okhttp3.Response
import app.binding.ParcelDecoder as Logger
import app.netcore.JsonParser
import app.net2.NetDeviceHelper
import app.network2.NetworkHelper
import app.pkg2.AppUtils
import app.pkg3.PackageAccess
import app.pkg3.PkgManager
import app.screen3.ScreenSettings
import com.dorsazo.api.ApiBroker
import com.dorsazo.api.AsyncResult
import com.dorsazo.api.ExecuteException
import com.dorsazo.api.OpenApi
import com.dorsazo.api.SystemApi
import com.dorsazo.data.OnOffs
import lexer.Tokenizer
import net.ConnectionConfig
import net.IpAssignment
import org.json.JSONObject
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Calendar
import java.util.Enumeration
import java.util.Locale

/**
 * mode is read only by parse: 0 selects the demo-status logging branch, and any other value
 * selects the USB last-state branch.
 */
public class SystemApiImpl(@JvmField val mode: Int) : JsonParser, ExprHandler, PackageAccess, ScreenSettings, ApiBroker, SystemApi {
    companion object {
        @JvmStatic
        fun handleDoubleQuote(
            c: Char,
            tokenizer: Tokenizer
        ) {
            // seenDot false means no double-quoted literal is open, so this character opens one:
            // the pending token is flushed first so it is not merged into the literal, and
            // inEscape is cleared so an escape left over from earlier input cannot affect the new
            // literal.
            if (!tokenizer.seenDot) {
                tokenizer.flushToken()
                tokenizer.appendChar(c)
                tokenizer.seenDot = true
                tokenizer.inEscape = false
                return
            }
            // While the literal is open, every character is kept in the buffer, including
            // backslashes and the closing quote, so the emitted token text keeps its quotes and
            // escapes exactly as written.
            tokenizer.appendChar(c)
            if (tokenizer.inEscape) {
                tokenizer.inEscape = false
                return
            }
            // A backslash only arms inEscape, so the next character is appended without being
            // checked; in the input "a\"b" the middle quote therefore does not end the literal.
            if (c == '\\') {
                tokenizer.inEscape = true
                return
            }
            // An unescaped closing quote ends the literal: the whole buffer, opening and closing
            // quotes included, is emitted as a kind 3 token, and the tokenizer is reset for the
            // next token.
            if (c == '"') {
                tokenizer.seenDot = false
                tokenizer.addToken(3, tokenizer.buffer.toString())
                tokenizer.reset()
            }
        }

        /**
         * Appends nothing for a null PackageInfo; otherwise appends one block of the form
         * "----name - versionName[versionCode]" followed by two indented lines holding the install
         * and update times as formatted by formatTimestamp.
         */
        @JvmStatic
        fun appendPackageInfo(sb: StringBuilder, pkgInfo: PackageInfo?) {
            val cmdInfo = PackageInfoCmd.infoCmdInfo
            if (pkgInfo == null) {
                return
            }
            sb.append("----")
            sb.append(pkgInfo.packageName)
            sb.append(" - ")
            sb.append(pkgInfo.versionName)
            sb.append('[')
            sb.append(pkgInfo.versionCode).append(']')
            sb.append("\n  firstInstallTime:")
            sb.append(formatTimestamp(pkgInfo.firstInstallTime))
            sb.append("\n  lastUpdateTime:")
            sb.append(formatTimestamp(pkgInfo.lastUpdateTime))
        }

        /**
         * Returns null when the helper throws IllegalArgumentException or ClassCastException, and
         * also when it returns anything that is not an Inet4Address, because the as? cast yields
         * null in that case; callers only need a single null check.
         */
        @JvmStatic
        fun parseInet4Address(addr: String): Inet4Address? {
            val cmdInfo = EthConfigCmd.info
            try {
                return NetworkHelper.parseIpv4OrNull(addr) as? Inet4Address
            } catch (e: IllegalArgumentException) {
                return null
            } catch (e: ClassCastException) {
                return null
            }
        }

        /**
         * Produces "<null>" for a missing config and "{dhcp}" for DHCP; any assignment other than
         * DHCP or STATIC falls through to "{unknow}".
         */
        @JvmStatic
        fun describeIpConfig(config: ConnectionConfig?): String {
            val ret: String
            val cmdInfo = EthConfigCmd.info
            if (config == null) {
                return "<null>"
            }
            val ipCfg = config.ipAssignment;
            if (ipCfg == IpAssignment.DHCP) {
                return "{dhcp}"
            }
            if (ipCfg == IpAssignment.STATIC) {
                val ip = config.ipConfig
                val locale = Locale.CHINA
                val args = arrayOf(
                        formatAddress(ip.linkAddress?.address), (if (ip.linkAddress == null) -1 else ip.linkAddress.prefixLength),
                        formatAddress(ip.gateway), if (ip.dnsServers == null || ip.dnsServers.isEmpty())
                    "<>"
                else if (ip.dnsServers.size == 1) {
                    formatAddress(ip.dnsServers[0])
                } else {
                    val sb = StringBuilder()
                    sb.append('[')
                    for (a in ip.dnsServers) {
                        sb.append(formatAddress(a)).append(", ")
                    }
                    // The loop leaves a trailing ", " after the last address; deleting the final
                    // two characters removes it, and this branch is only reached with at least two
                    // entries.
                    sb.delete(sb.length - 2, sb.length)
                    sb.append(']')
                    sb.toString()
                }
                )
                // A fixed locale keeps the %d output independent of the device's default locale.
                ret = String.format(locale, "{static, ip:%s/%d, gateway:%s, dns:%s}", *args)
            } else {
                ret = "{unknow}"
            }
            return ret
        }

        /**
         * Null becomes "<null>" so that the describe helpers can embed missing addresses without
         * their own checks.
         */
        @JvmStatic
        fun formatAddress(addr: InetAddress?): String {
            if (addr == null) {
                return "<null>"
            }
            return addr.hostAddress
        }

        /**
         * Uses the default time zone of Calendar.getInstance(); one is added to MONTH because
         * Calendar months count from zero, so January prints as 01.
         */
        @JvmStatic
        fun formatTimestamp(ts: Long) : String {
            val cal = Calendar.getInstance()
            cal.setTimeInMillis(ts)
            return String.format(Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        }

        // Among the up, non-virtual multicast interfaces with an IPv4 address, prefers the one
        // named defaultIf, then an "eth" one, then a "wlan" one.
        @JvmStatic
        fun findNetworkInterface(defaultIf: String?): NetworkInterface? {
            val cmdInfo = MulticastCommand.INFO
            // Each slot keeps the last qualifying interface enumerated, so when both eth0 and eth1
            // qualify, niEth ends up as whichever comes later.
            var niDefault: NetworkInterface? = null
            var niWlan: NetworkInterface? = null
            var niEth: NetworkInterface? = null
            var enmAddr: Enumeration<InetAddress>? = null
            val enm: Enumeration<NetworkInterface>?
            try {
                // A null enumeration returns null. A SocketException at any point also returns
                // null, discarding candidates that were already found.
                enm = NetworkInterface.getNetworkInterfaces()
                if (enm == null)
                    return niDefault
                while (enm.hasMoreElements()) {
                    var hasIpv4 = false;
                    var ni = enm.nextElement()
                    // Only interfaces that are up, not loopback, not virtual, and that support
                    // multicast are considered.
                    if (ni.isLoopback || !ni.isUp || ni.isVirtual || !ni.supportsMulticast())
                        continue

                    enmAddr = ni.inetAddresses;
                    if (enmAddr == null || !enmAddr.hasMoreElements())
                        continue

                    // An interface qualifies if at least one of its addresses is a non-loopback
                    // IPv4 address; interfaces that have only IPv6 or loopback addresses are
                    // skipped below.
                    while (enmAddr.hasMoreElements()) {
                        var addr = enmAddr.nextElement();
                        if (addr.isLoopbackAddress) {
                            continue
                        }
                        if (addr !is Inet4Address) {
                            continue
                        }
                        hasIpv4 = true
                    }

                    val name = ni.name
                    if (!hasIpv4 || TextUtils.isEmpty(name)) {
                        continue
                    }
                    if (defaultIf != null && name == defaultIf)
                        niDefault = ni

                    if (name.startsWith("eth")) {
                        niEth = ni
                    } else if (name.startsWith("wlan")) {
                        niWlan = ni
                    }
                }
            } catch (e: SocketException) {
                return null
            }

            // With eth0 and wlan0 both qualifying, defaultIf "wlan0" returns wlan0, while a null
            // or unmatched defaultIf returns eth0; when neither a default nor an eth interface is
            // found, the result is niWlan, which may be null.
            if (niDefault != null)
                return niDefault;
            else if (niEth != null)
                return niEth;
            return niWlan;
        }

        /**
         * Lazily builds one client, derived from the shared config, with interceptors removed and
         * 20 second connect, read and write timeouts, and caches it in DownloadTask.sharedClient.
         * The lock on DownloadTask.bufferPool means concurrent first calls build only one client,
         * and every later call returns that same instance.
         */
        @JvmStatic
        fun getHttpClient(): OkHttpClient {
            synchronized(DownloadTask.bufferPool) {
                if (DownloadTask.sharedClient == null) {
                    val conf = NetDeviceHelper.getSharedConfig().getHttpClient(30000L)
                    DownloadTask.sharedClient = conf.newBuilder().apply {
                        interceptors().clear()
                        connectTimeout(20000L, java.util.concurrent.TimeUnit.MILLISECONDS)
                        readTimeout(20000L, java.util.concurrent.TimeUnit.MILLISECONDS)
                        writeTimeout(20000L, java.util.concurrent.TimeUnit.MILLISECONDS)
                    }.build()
                }
                return DownloadTask.sharedClient!!
            }
        }

        /**
         * Built the same way as getHttpClient, but cached in PackageInstallCmd.client and guarded
         * by PackageInstallCmd.utils, so the two methods keep separate client instances under
         * separate locks.
         */
        @JvmStatic
        fun getSharedHttpClient(): OkHttpClient {
            synchronized(PackageInstallCmd.utils) {
                if (PackageInstallCmd.client == null) {
                    val conf = NetDeviceHelper.getSharedConfig().getHttpClient(30000L)
                    PackageInstallCmd.client = conf.newBuilder().apply {
                        interceptors().clear()
                        connectTimeout(20000L, java.util.concurrent.TimeUnit.MILLISECONDS)
                        readTimeout(20000L, java.util.concurrent.TimeUnit.MILLISECONDS)
                        writeTimeout(20000L, java.util.concurrent.TimeUnit.MILLISECONDS)
                    }.build()
                }
                return PackageInstallCmd.client!!
            }
        }

        /**
         * Returns null when the file text cannot be read. Otherwise each top-level key is mapped
         * to its value as returned by optString, so numbers and booleans are stored as their text
         * form rather than being rejected.
         */
        @JvmStatic
        fun parseJsonMap(packer: SystemApiImpl, filename: String): HashMap<String?, String?>? {
            var json = AppUtils.readFileText(filename)
            if (json == null) {
                return null
            }
            try {
                var jobj = JSONObject(json)
                val ret = HashMap<String?, String?>()
                val it = jobj.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    val value = jobj.optString(key)
                    if (value == null) {
                        continue
                    }
                    ret.put(key, value)
                }
                return ret
            } catch (e: Throwable) {
                // Any failure, including malformed JSON, is logged when logging is enabled and
                // turns into a null result instead of an exception.
                val err = "Can't read " + filename + ": " + e
                if (Logger.isLoggable()) Logger.error("app", null, err, null)
            }
            return null
        }

        // Reads the start offset from a "Content-Range: bytes <start>-<end>/<total>" header.
        @JvmStatic
        fun parseContentRangeStart(params: Response): Long? {
            // A missing or empty header gives null.
            val value = params.header("Content-Range")
            if (value == null || value.length == 0) {
                return null
            }
            val trimValue = value.trim()
            // The "bytes" prefix match is case-sensitive, so a header starting with "Bytes" gives
            // null.
            if (trimValue.startsWith("bytes", false)) {
                if (trimValue.length >= "bytes".length) {
                    val num = trimValue.substring("bytes".length)
                    val trimNum = num.trim()
                    val startEnd = trimNum.indexOf('-');
                    return if (startEnd < 0) null else trimNum.substring(0, startEnd).toLongOrNull();
                }
            }
            return null
        }

        /**
         * Parses Content-Range exactly as parseContentRangeStart does, with the same null cases.
         */
        @JvmStatic
        fun parseContentRangeStartCopy(params: Response): Long? {
            val utils: SystemApiImpl = PackageInstallCmd.utils
            val value = params.header("Content-Range")
            if (value == null || value.length == 0) {
                return null
            }
            val trimValue = value.trim()
            if (trimValue.startsWith("bytes", false)) {
                if (trimValue.length >= "bytes".length) {
                    val num = trimValue.substring("bytes".length)
                    val trimNum = num.trim()
                    val startEnd = trimNum.indexOf('-')
                    return if (startEnd < 0) null else trimNum.substring(0, startEnd).toLongOrNull()
                }
            }
            return null
        }

        /**
         * The as cast throws if the holder's value is null or is not a PkgManager.
         */
        @JvmStatic
        fun getHolderValue(): PkgManager {
            return PkgManager.SERIALIZER.value as PkgManager
        }

        /**
         * True only for L, F and D, in upper or lower case.
         */
        @JvmStatic
        fun isFloatSuffix(c: Char): Boolean {
            return c == 'L' || c == 'l' || c == 'F' || c == 'f' || c == 'D' || c == 'd'
        }

        /**
         * Mirrors handleDoubleQuote for single-quoted literals, using seenExponent as the
         * open-literal flag and emitting kind 4 on an unescaped closing single quote; a backslash
         * again protects the next character.
         */
        @JvmStatic
        fun handleSingleQuote(
            c: Char,
            tokenizer: Tokenizer
        ) {
            if (!tokenizer.seenExponent) {
                tokenizer.flushToken()
                tokenizer.appendChar(c)
                tokenizer.seenExponent = true
                tokenizer.inEscape = false
                return
            }
            tokenizer.appendChar(c)
            if (tokenizer.inEscape) {
                tokenizer.inEscape = false
                return
            }
            if (c == '\\') {
                tokenizer.inEscape = true
                return
            }
            if (c == '\'') {
                tokenizer.seenExponent = false
                tokenizer.addToken(4, tokenizer.buffer.toString())
                tokenizer.reset()
            }
        }

        // Appends c to the current token, or flushes it and starts a new token of the given kind.
        @JvmStatic
        fun switchToken(
            c: Char,
            kind: Int,
            tokenizer: Tokenizer
        ) {
            // A kind of 0 means no token is in progress; a change of kind closes the current
            // token. Consecutive characters of the same kind are simply appended, so "abc" fed
            // with one kind becomes a single token.
            val currentKind = tokenizer.kind
            if (currentKind == 0 || currentKind != kind) {
                var kind2 = kind
                val text = tokenizer.buffer.toString()
                // Before flushing, a pending token whose whole text is true, false or null is
                // relabelled as kind 5. For example, buffer "true" followed by '(' of another kind
                // flushes "true" as kind 5 and then starts "(" under the new kind.
                if ("true" == text || "false" == text || "null" == text) {
                    tokenizer.kind = 5
                }
                tokenizer.flushToken()
                tokenizer.kind = kind2
                tokenizer.appendChar(c)
                // The new token sets inComment only when its kind is 2, and always clears
                // inString.
                tokenizer.inComment = kind2 == 2
                tokenizer.inString = false
                return
            }
            tokenizer.appendChar(c)
        }
    }

    /**
     * Does nothing with the expression or the flag.
     */
    override fun release(expr: Expression, flag: Boolean) {
    }

    /**
     * super<SystemApi> names which supertype's default body runs; the other pass-through overrides
     * below use the same pattern and add no behaviour of their own.
     */
    override fun addPowerWhitelist(packageName: String): Boolean {
        return super<SystemApi>.addPowerWhitelist(packageName);
    }

    /**
     * Always returns null, whatever the key and value.
     */
    override fun getPackages(key: String?, value: String?): HashSet<*>? {
        return null;
    }

    /**
     * Every name is reported as not enabled, not allowed, not denied and not protected by these
     * overrides.
     */
    override fun isEnabled(name: String): Boolean {
        return false
    }

    override fun isAllowed(name: String): Boolean {
        return false
    }

    override fun dumpCpuInfo(): String {
        return super<SystemApi>.dumpCpuInfo();
    }

    override fun dumpMemInfo(): String {
        return super<SystemApi>.dumpMemInfo();
    }

    /**
     * Returns an empty list, and setOnOffs below ignores its input, so no on/off state is kept.
     */
    override fun getOnOffList(): List<OnOffs> {
        return emptyList()
    }

    override fun enableAccessibility(component: ComponentName, enable: Boolean): Boolean {
        return super<SystemApi>.enableAccessibility(component, enable);
    }

    override fun enableSystemFunction(key: String, enable: Boolean): Boolean {
        return super<SystemApi>.enableSystemFunction(key, enable);
    }

    override fun isDenied(name: String?): Boolean {
        return false
    }

    override fun isProtected(name: String?): Boolean {
        return false
    }

    /**
     * Only the name "system" resolves, always to SystemApi.EMPTY. The cast to T is unchecked, so a
     * caller that asks for a different OpenApi subtype gets a ClassCastException where the result
     * is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : OpenApi> getApi(name: String): T? {
        if (name != "system") {
            return null
        }
        return SystemApi.EMPTY as T
    }

    /** PackageAccess: this default grants nothing. */
    override fun isEnabled(): Boolean {
        return false
    }

    override fun getMac(): String {
        return super<SystemApi>.getMac();
    }

    override fun getPowerWhitelist(): List<String> {
        return super<SystemApi>.getPowerWhitelist();
    }

    override fun getProp(key: String, defaultValue: String): String {
        return super<SystemApi>.getProp(key, defaultValue);
    }

    override fun getSystemControl(key: String): Int {
        return super<SystemApi>.getSystemControl(key);
    }

    override fun gotoSleep(delay: Long): Boolean {
        return super<SystemApi>.gotoSleep(delay);
    }

    override fun grantRuntimePermission(packageName: String, permName: String): Boolean {
        return super<SystemApi>.grantRuntimePermission(packageName, permName);
    }

    /**
     * Always inactive, and accept below rejects every expression.
     */
    override fun isActive(): Boolean {
        return false
    }

    override fun accept(expr: Expression): Boolean {
        return false
    }

    /**
     * Reports success without using the context; teardown likewise always returns true.
     */
    override fun init(context: Context): Boolean {
        return true
    }

    override fun installApp(file: File, flags: Int): AsyncResult<Void, ExecuteException> {
        return super<SystemApi>.installApp(file, flags);
    }

    override fun isSystemFunctionEnable(key: String): Boolean {
        return super<SystemApi>.isSystemFunctionEnable(key);
    }

    override fun setOnOffs(onOffs: OnOffs) {
    }

    override fun reboot(confirm: Boolean): Boolean {
        return super<SystemApi>.reboot(confirm);
    }

    override fun removePowerWhitelist(packageName: String): Boolean {
        return super<SystemApi>.removePowerWhitelist(packageName);
    }

    /**
     * The result is always null; the method only logs the response and, in non-zero modes, may
     * clear pending state.
     */
    override fun parse(str: String): Any? {
        when (mode) {
            0 -> {
                // Mode 0 only logs the body at info level.
                val monitor = HdmiMonitor.instance
                Logger.info("HdmiMonitor", "[ReportHdmiDemoStatusTask][Response]${str}");
            };
            else -> {
                val monitor = HdmiMonitor.instance
                Logger.warn("HdmiMonitor", null, "[ReportUsbLastStateTask][Response]${str}", null);
                // Any occurrence of "ok" anywhere in the body, case-sensitive, clears every
                // pending USB state; a body without it leaves the pending states in place.
                if (str.contains("ok")) HdmiMonitor.pendingUsbStates.clear();
            };
        };
        return null;
    }

    override fun screenrecord(file: File, width: Int, height: Int, bitRate: Int, timeLimit: Int): AsyncResult<File, java.io.IOException> {
        return super<SystemApi>.screenrecord(file, width, height, bitRate, timeLimit);
    }

    override fun screenshot(file: File, width: Int, height: Int, delay: Long): Boolean {
        return super<SystemApi>.screenshot(file, width, height, delay);
    }

    override fun setSystemControl(key: String, value: Int): Boolean {
        return super<SystemApi>.setSystemControl(key, value);
    }

    override fun shutdown(confirm: Boolean): Boolean {
        return super<SystemApi>.shutdown(confirm);
    }

    override fun teardown(): Boolean {
        return true
    }

    override fun uninstallApp(packageName: String, flags: Int): AsyncResult<Void, ExecuteException> {
        return super<SystemApi>.uninstallApp(packageName, flags);
    }

    override fun wakeUp(timestamp: Long): Boolean {
        return super<SystemApi>.wakeUp(timestamp);
    }
}
