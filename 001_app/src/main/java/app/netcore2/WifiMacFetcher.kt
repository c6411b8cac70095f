/*
 * Obtains the device's Wi-Fi hardware address and stores it encrypted, coping with Wi-Fi that
 * starts slowly and with readers that depend on the shell. init chains tasks on
 * AppGlobals.apiScope: it reads the stored flag, then reads the address from the device, then
 * either saves it or keeps re-reading for a while to see whether it changes. waitForMac blocks
 * callers on initLock until a text is ready. Each read tries a shell client, ifconfig, ip link and
 * NetworkInterface in turn, falling back to eth0 on some builds. The mac and macText pair is
 * written under the instance lock, and a later read that differs deletes the stored setting and
 * notifies macChangeListener.
 */
package app.netcore2

import adb.ValbeRenClient
import adb.RuntimeModule
import adb.SettingsModule
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ConditionVariable
import android.os.Process
import android.os.SystemClock
import android.os.SystemProperties
import android.util.Base64
import android.util.Log
import app.binding.ParcelDecoder
import common.BuildEnv
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.job.ResultTask
import app.netcore.NetCore
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.status.MacStatus
import com.dorsazo.server.report.UmengReporter
import dorsazo.client.KeyValueStore
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import monitor.MacChangeCallback
import monitor.MacChangeErrorModule

class WifiMacFetcher : BaseModule() {

  companion object {
    val desKey = SecretKeySpec("CHANGEME".toByteArray(), "DES")
    val iv = IvParameterSpec("CHANGEIV".toByteArray())

    /**
     * One shared instance, created on first access.
     */
    val inst by lazy { WifiMacFetcher() }

    /**
     * Anchored at both ends, so find() only matches a token that is exactly six uppercase hex
     * pairs; callers uppercase each token first.
     */
    val macPattern = Pattern.compile("^[A-F0-9]{2}(:[A-F0-9]{2}){5}\$")

    /**
     * Expects exactly 17 characters split into six hex parts: "AA:BB:CC:DD:EE:FF" gives bytes
     * 0xAA..0xFF. A string of another length returns null.
     */
    fun parseMac(macString:String):ByteArray? {
      if (macString.length != 17) {
        return null
      }

      val bytes = ByteArray(6)
      var i = 0
      for (part in macString.split(":")) {
        bytes[i] = part.toInt(16).toByte()
        i++
      }
      return bytes
    }

    /**
     * %02X prints a negative Byte as its unsigned value, so 0xAA stays "AA" before lowercasing;
     * for example, bytes AA BB CC DD EE FF give "aa:bb:cc:dd:ee:ff".
     */
    fun formatMac(mac:ByteArray):String = String.format(Locale.CHINA, "%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]).lowercase(Locale.ROOT)

    /**
     * Scans ifconfig output for a line holding both the interface name and "HWaddr" (matched
     * ignoring case), then takes the first space-separated token that is a full MAC.
     */
    fun fetchMacFromIfconfig(ifName:String): ByteArray? {
      val cmds = arrayOf(
          "busybox1.11 ifconfig",
          "busybox ifconfig",
          "ifconfig"
      )
      for (cmd in cmds) {
        RuntimeModule.runShell(cmd)?.takeIf { it.isNotEmpty() }?.let { output ->
          "fetchFromShell: $output".let {
            if (ParcelDecoder.isLogEnabled()) {
              ParcelDecoder.logWarning("WifiMacFetcher", null, it, null)
            }
          }

          // For the line "wlan0 Link encap:Ethernet HWaddr 00:11:22:33:44:55", the last token
          // matches macPattern and is parsed.
          output.split("\n").find {
            it.contains(ifName) && it.contains("HWaddr", true)
          }?.let { line ->
            val mac = line.split(" ").find {
              macPattern.matcher(it.uppercase(Locale.ROOT)).find()
            } ?: return null
            return parseMac(mac.trim())
          }
        }
      }
      for (cmd in cmds) {
        RuntimeModule.getInstance().runShellCommand(cmd)?.takeIf { it.isNotEmpty() }?.let { output ->
          "fetchFromShell: $output".let {
            if (ParcelDecoder.isLogEnabled()) {
              ParcelDecoder.logWarning("WifiMacFetcher", null, it, null)
            }
          }

          output.split("\n").find {
            it.contains(ifName) && it.contains("HWaddr", true)
          }?.let { line ->
            val mac = line.split(" ").find {
              macPattern.matcher(it.uppercase(Locale.ROOT)).find()
            } ?: return null
            return parseMac(mac.trim())
          }
        }
      }
      return null
    }

    /**
     * Finds the header line containing "<ifName>:", then takes the next line that contains both
     * "link/ether" and "brd".
     */
    fun fetchMacFromIpLink(ifName:String): ByteArray? {
      val cmd = arrayOf("ip link")
      RuntimeModule.getInstance().runShellCommand(*cmd)?.takeIf { it.isNotEmpty() }?.let { output ->
        var foundIf = false
        for (line in output.split("\n")) {
          if (line.contains("$ifName:")) {
            foundIf = true
            continue
          }
          if (foundIf && line.contains("link/ether") && line.contains("brd")) {
            // On "link/ether 00:11:22:33:44:55 brd ff:ff:ff:ff:ff:ff" both addresses match, but
            // find returns the first one, which is the interface's own address.
            val mac = line.split(" ").find {
              macPattern.matcher(it.uppercase(Locale.ROOT)).find()
            } ?: return null
            return parseMac(mac.trim())
          }
        }
      }
      RuntimeModule.getInstance().runShellCommand(*cmd)?.takeIf { it.isNotEmpty() }?.let { output ->
        var foundIf = false
        for (line in output.split("\n")) {
          if (line.contains("$ifName:")) {
            foundIf = true
            continue
          }
          if (foundIf && line.contains("link/ether") && line.contains("brd")) {
            val mac = line.split(" ").find {
              macPattern.matcher(it.uppercase(Locale.ROOT)).find()
            } ?: return null
            return parseMac(mac.trim())
          }
        }
        return null
      }
      return null
    }

    /**
     * Prefix match on the display name, case-sensitive: "wlan" accepts wlan0 or wlan1, whichever
     * is enumerated first. hardwareAddress can itself be null.
     */
    fun fetchMacFromInterfaces(ifName:String): ByteArray? {
      try {
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()
        while (networkInterfaces.hasMoreElements()) {
          val ni = networkInterfaces.nextElement()
          if (ni.displayName.startsWith(ifName, false)) {
            return ni.hardwareAddress
          }
        }
      } catch (e: SocketException) {
        e.printStackTrace()
      }
      return null
    }

    /**
     * On these models, a first read is followed by a watch for a changed address unless the stored
     * flag says the address is stable.
     */
    val allowedModels = arrayOf(
        "dorsazo-ms358-01",
        "dorsazo-ms358-bar-01",
        "SHOWTOP_T963",
        "Dorsazo_T963",
        "Dorsazo_T982",
        "st-jkv352-01",
        "SHOWTOP_x86"
    )

    /**
     * On these models, a detected change flushes reports, commits the store and kills this
     * process.
     */
    val rebootModels = arrayOf(
        "st-bd3128-01"
    )

    val knownBadMacs = arrayOf(
        "38:01:46:a9:89:df"
    )

    val vendorPrefixes = arrayOf(
        "10:e7:c6",
        "7c:d3:0a",
        "04:0e:3c",
        "64:c9:01",
        "84:3a:5b"
    )

  }

  /**
   * Opened once macText has a value, either the fixed text set in init or a real read; waitForMac
   * waits on it.
   */
  private val initLock = ConditionVariable(false)
  private var mac:ByteArray? = null
  private var macText:String? = null

  /**
   * Cleared only when a stored address exists and its stable flag is not "1"; that case (on
   * allowedModels) triggers the change watch.
   */
  private var firstAttempt = true

  /**
   * Start of the 300000 ms (5 min) retry window used by didGotNewMac; set by the watch and by
   * refetchMac.
   */
  private var lastFetchTime = 0L

  /**
   * DES/CBC with the companion key and IV, built on first use by saveMac.
   */
  private val mEncrypt: Cipher by lazy {
    Cipher.getInstance("DES/CBC/PKCS5Padding").apply {
      init(Cipher.ENCRYPT_MODE, desKey, WifiMacFetcher.iv)
    }
  }

  val mDecrypt: Cipher by lazy {
    Cipher.getInstance("DES/CBC/PKCS5Padding").apply {
      init(Cipher.DECRYPT_MODE, desKey, WifiMacFetcher.iv)
    }
  }

  override fun init() {
    // Devices that are listed, or that don't need a real address, get a fixed text with mac left
    // null, and skip every read and save.
    if (Build.MODEL in NetCore.knownDevices || !DeviceState.inst.needRealMac()) {
      macText = "00:00:00:00:00:03"
      initLock.open()
      if (ParcelDecoder.isLogEnabled()) {
        ParcelDecoder.logWarning("netcore", null, "WifiMacFetcher~ inited", null)
      }
      markInited()
      return
    }
    AppGlobals.apiScope.post(
        FunctionTask(::fetchFromFile)
            .then(::didReadFromFile)
    )
  }

  /**
   * Runs on apiScope. Returns null when no encrypted address was saved before; otherwise reports
   * whether the stable flag equals "1".
   */
  private fun fetchFromFile():ReadInfo? {
    val store = KeyValueStore.inst
    store.getString("macfetcher_dorsazo_mac") ?: return null
    return ReadInfo(store.getString("macfetcher_mac_stable") == "1")
  }

  private fun didReadFromFile(p1: ReadInfo?, e: Throwable?) {
    // A failed file read is only printed; the device read is still scheduled.
    e?.printStackTrace()
    if (p1 != null) {
      firstAttempt = p1.stable
    }
    AppGlobals.apiScope.post(
        FunctionTask(::fetchFromDevice)
            .then(::didGotRealMac)
    )
  }

  private fun didGotRealMac(realMac: ByteArray?, e: Throwable?) {
    val msg = "WifiMacFetcher~ didGotRealMac: ${realMac?.let { formatMac(it) }}, e:$e"
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.logWarning("netcore", null, msg, null)
    }
    e?.printStackTrace()
    // In the com.dorsazo.server process a missing MAC is thrown rather than retried. Other
    // processes retry every 5 s.
    if (realMac == null) {
      // A failed read or a placeholder value is retried every 5000 ms with no upper limit, except
      // in the process the check names.
      DeviceState.inst.updateMacStatus(MacStatus(1, "Can't read wifi mac!"))
      if (AppGlobals.processName == "com.dorsazo.server") {
        throw RuntimeException("Can't read real mac address!")
      }
      AppGlobals.apiScope.postDelayed(
          FunctionTask(::fetchFromDevice)
              .then(::didGotRealMac),
          5000L
      )
      return
    }
    val text = formatMac(realMac)
    // This fixed placeholder value is treated like a failed read.
    if (text == "02:00:00:00:00:00") {
      DeviceState.inst.updateMacStatus(MacStatus(2, "Fix mac: $text"))
      if (AppGlobals.processName == "com.dorsazo.server") {
        throw RuntimeException("Fix mac: $text")
      }
      AppGlobals.apiScope.postDelayed(
          FunctionTask(::fetchFromDevice)
              .then(::didGotRealMac),
          5000L
      )
      return
    }
    // Written together under the lock so waitForMac never sees one field updated without the
    // other.
    synchronized(this) {
      mac = realMac
      macText = text
    }
    initLock.open()
    DeviceState.inst.updateMacStatus(MacStatus.OK)
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.logWarning("netcore", null, "WifiMacFetcher~ inited", null)
    }
    markInited()
    // With the stored flag not "1", the address is not saved yet: a second read 5 s later goes to
    // didGotNewMac, which saves it afterwards.
    if (Build.MODEL in allowedModels && !firstAttempt) {
      lastFetchTime = SystemClock.uptimeMillis()
      AppGlobals.apiScope.postDelayed(
          FunctionTask(::fetchFromDevice)
              .then(::didGotNewMac),
          5000L
      )
      return
    }
    AppGlobals.apiScope.post(FunctionArgTask(::saveMac, realMac))
  }

  private fun didGotNewMac(newMac: ByteArray?, e: Throwable?) {
    val msg = "WifiMacFetcher~ didGotNewMac: ${newMac?.let { formatMac(it) }}, e:$e"
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.logWarning("netcore", null, msg, null)
    }
    e?.printStackTrace()
    // A change means a non-placeholder text that differs from the first read; a null result or an
    // equal result only falls through to the retry check.
    synchronized(this) {
      if (newMac != null) {
        val text = formatMac(newMac)
        if (text.isNotEmpty() && text != macText && text != "02:00:00:00:00:00") {
          val changed = "WifiMacFetcher~ didGotNewMac mac changed: $macText -> $text"
          if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logError("netcore", null, changed, null)
          }
          SettingsModule.getInstance().deleteSetting("dorsazo_mac")
          if (Build.MODEL in rebootModels) {
            UmengReporter.inst.flushReports()
            KeyValueStore.inst.commit()
            SystemClock.sleep(500L)
            // The process ends here, so the listener and the save below never run on these models.
            Process.killProcess(Process.myPid())
          }
          val handler = macChangeListener
          if (handler != null) {
            // Reports are flushed on the first change only; the listener is called on every
            // change.
            if (!macChangeReported) {
              macChangeReported = true
              UmengReporter.inst.flushReports()
            }
            handler.onMacChanged()
          }
        }
      }
    }
    // After a failed read, keep retrying until 5 minutes have passed since watching started
    if ((e != null || newMac == null) && SystemClock.uptimeMillis() - lastFetchTime < 300000L) {
      val task = FunctionTask(::fetchFromDevice)
          .then(::didGotNewMac)
      AppGlobals.apiScope.postDelayed(task, 5000L)
      retryTask = task
      return
    }
    // From here on the address counts as stable, so the next start saves without watching.
    KeyValueStore.inst.putString("macfetcher_mac_stable", "1")
    // Saves the first read's address held in mac, never newMac; mac is null after the fixed-text
    // path of init.
    val savedMac = mac ?: return
    AppGlobals.apiScope.post(FunctionArgTask(::saveMac, savedMac))
  }

  /**
   * Makes up to 100 attempts, turning Wi-Fi on and waiting 500 ms whenever it is off. Each attempt
   * can block for up to 5 s inside readMacInfo, and a null result means every attempt failed.
   */
  fun fetchFromDevice(): ByteArray? {
    val manager = AppGlobals.appContext.applicationContext.getSystemService("wifi") as WifiManager
    val wifiEnabled = manager.isWifiEnabled
    var count = 100
    try {
      while (count-- > 0) {
        val enabled = manager.isWifiEnabled
        val msg = "WifiMacFetcher~ fetchFromDevice, wifi enable:$enabled, left count: $count"
        if (ParcelDecoder.isLogEnabled()) {
          ParcelDecoder.logWarning("netcore", null, msg, null)
        }
        if (!enabled) {
          manager.setWifiEnabled(true)
          SystemClock.sleep(500L)
        }
        val info = readMacInfo()
        val infoMsg = "getFromDevice: $info"
        if (ParcelDecoder.isLogEnabled()) {
          ParcelDecoder.logWarning("netcore", null, infoMsg, null)
        }
        // With the debug property set, the result is returned the same way, but an error-level log
        // line is written first.
        if (info != null && Log.isLoggable("allow_eth_mac", Log.DEBUG)) {
          val tmpMsg = "WifiMacFetcher~ fetchFromDevice, allow tmp mac: ${formatMac(info.second)}"
          if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logError("netcore", null, tmpMsg, null)
          }
          return info.second
        }
        if (info == null) {
          continue
        }
        return info.second
      }
    } finally {
      // Only this build environment puts Wi-Fi back to its state before the call; the finally
      // block also runs on early returns.
      if (BuildEnv.envName == "starbucks") {
        val restoreMsg = "WifiMacFetcher~ fetchFromDevice restore wifi state: $wifiEnabled"
        if (ParcelDecoder.isLogEnabled()) {
          ParcelDecoder.logWarning("netcore", null, restoreMsg, null)
        }
        manager.setWifiEnabled(wifiEnabled)
      }
    }
    if (ParcelDecoder.isLogEnabled()) {
      ParcelDecoder.logError("netcore", null, "WifiMacFetcher~ read device mac timeout!", null)
    }
    return null
  }

  /**
   * A 6-byte address is padded to one 8-byte DES block; the 8 ciphertext bytes give 11 Base64
   * characters without padding.
   */
  private fun saveMac(mac:ByteArray) {
    val enc = try {
      mEncrypt.doFinal(mac)
    } catch (e: Throwable) {
      null
    }
    val macB64 = Base64.encodeToString(enc!!, Base64.NO_PADDING or Base64.NO_WRAP)

    // Stored under the key that fetchFromFile checks, so later starts know an address was saved.
    KeyValueStore.inst.putString("macfetcher_dorsazo_mac", macB64!!)

    // Also written to system settings (namespace 1) if the client becomes ready within 5000 ms;
    // otherwise only the local copy is kept.
    if (ValbeRenClient.getInstance().waitForReady(5000L)) {
      val settings = SettingsModule.getInstance()
      val msg = "WifiMacFetcher~ saveMac to settings://system/dorsazo_mac: $macB64"
      if (ParcelDecoder.isLogEnabled()) {
        ParcelDecoder.logInfo("netcore", msg)
      }
      settings.putSetting(1, "dorsazo_mac", macB64)
    }
  }

  /**
   * The first non-null source wins. Every Wi-Fi source is labelled "wlan0", even when the prefix
   * search matched another wlan interface.
   */
  fun readMacInfo(): Pair<String, ByteArray>? {
    fun getMacFromShell():ByteArray? {
      // The shell client is only used on API 30 and above.
      if (Build.VERSION.SDK_INT < 30) {
        return null
      }
      val latch = ConditionVariable(false)
      var result: ByteArray? = null
      ValbeRenClient.runWhenConnected {
        result = ValbeRenClient.getInstance().getWifiMac()
        latch.open()
      }
      // Gives up after 5000 ms even if the callback never runs, returning whatever result holds by
      // then, possibly null.
      latch.block(5000L)
      return result
    }
    val mac = getMacFromShell()
    if (mac != null) {
      return Pair("wlan0", mac)
    }
    fetchMacFromIfconfig("wlan0")?.also {
      return Pair("wlan0", it)
    }

    fetchMacFromIpLink("wlan0")?.also {
      return Pair("wlan0", it)
    }

    fetchMacFromInterfaces("wlan")?.also {
      return Pair("wlan0", it)
    }
    // The eth0 fallback is tried only on x86 arch or when the allow_eth_mac debug property is set,
    // using the same three readers.
    if (SystemProperties.get("ro.arch", "") == "x86" || Log.isLoggable("allow_eth_mac", Log.DEBUG)) {
      if (ParcelDecoder.isLogEnabled()) {
        ParcelDecoder.logWarning("WifiMacFetcher", null, "Loading x86 eth mac...", null)
      }

      val maybeEthMac: ByteArray? = run {
        fetchMacFromIfconfig("eth0")?.also {
          return@run it
        }

        fetchMacFromIpLink("eth0")?.also {
          return@run it
        }

        fetchMacFromInterfaces("eth")?.also {
          return@run it
        }

        null
      }

      if (maybeEthMac != null) {
        return Pair("eth0", maybeEthMac)
      }
    }
    return null
  }

  private data class ReadInfo(
      val stable: Boolean
  )

  /**
   * Waits at most timeout ms; returns the lowercase text from a real read, or the fixed text set
   * by init.
   */
  fun waitForMac(timeout: Long): String {
    initLock.block(timeout)
    synchronized(this) {
      return macText!!
    }
  }

  /**
   * The latest pending watch re-read; set by didGotNewMac retries and by refetchMac, not by the
   * first watch from didGotRealMac.
   */
  private var retryTask: ResultTask? = null

  /**
   * Reads the MAC again after [delayMs] so didGotNewMac can compare it with the saved one (the
   * IM server replaced this device's connection); a re-read still pending is replaced.
   */
  fun refetchMac(delayMs: Long) {
    retryTask?.cancel()
    lastFetchTime = SystemClock.uptimeMillis()
    val task = FunctionTask(::fetchFromDevice)
        .then(::didGotNewMac)
    AppGlobals.apiScope.postDelayed(task, delayMs)
    retryTask = task
  }
  /** The downloaded list of allowed MAC prefixes (x86 boxes); null until fetched or after a failure. */
  var allowList: List<String>? = null

  /** Downloads the allowed MAC list again (TaskRunner kind 27); true when it holds "mock". */
  fun refresh(): Any? = app.bridge.TaskRunner(27, this).invoke()
  /** Told when the MAC read again differs from the first one (MacChangeErrorModule sets it). */
  @JvmField var macChangeListener: MacChangeCallback? = null
  /**
   * Ensures reports are flushed once per instance, however many changes are seen.
   */
  private var macChangeReported = false
}
