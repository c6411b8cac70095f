/*
 * Caches the latest screen info and its string form, config, on/off intervals and fetch state, and
 * picks the backend that feeds them. updateImpl installs OldScreenService or ScreenModule and
 * registers the ScreenForwarder on it. The forwarder calls the top-level setters, which also take
 * values restored from KeyValueStore. Each setter updates fields under the ScreenClient monitor
 * and persists fetched values. It then opens the matching ConditionVariable and calls listeners
 * outside the lock.
 */
package app.screen2

import android.os.ConditionVariable
import dorsazo.client.KeyValueStore
import app.client.ServerClient
import app.core.ConfigListener
import app.data.ScreenFetchState
import app.runtime.AppGlobals
import ashy.earl.common.util.ListenerList
import app.binding.ParcelDecoder as Tools
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenInfo

class ScreenClient {
  val serverListener = { updateImpl("onServerChanged") }
  val screenListeners = ListenerList<ScreenEventListener>()
  val configListeners = ListenerList<ConfigListener>()
  val storage = KeyValueStore.get()

  var screenStr = ""
  var screenInfo = ScreenInfo.EMPTY
  @get:Synchronized
  val ourScreenInfo get() = if (screenInfo === ScreenInfo.EMPTY) null else screenInfo
  var configInfo = ConfigInfo.EMPTY
  @get:Synchronized
  val ourConfigInfo get() = if (configInfo === ConfigInfo.EMPTY) null else configInfo
  var onOffs = listOf<OnOffs>()
  var state = ScreenFetchState.EMPTY
  /**
   * Each one is opened by its setter once a value is accepted, whether stored or fetched, so a
   * thread blocking on it waits for the first value; a setter that returns early skips the open.
   */
  val screenOpened = ConditionVariable(false)
  val configOpened = ConditionVariable(false)
  val onOffOpened = ConditionVariable(false)
  val pendingTasks = ArrayList<Runnable>()
  var started = false
  var impl: ScreenImpl? = null
  val listener = ScreenForwarder(this)
  // The names the server's own activities (ActivityError, ActivityUrgent) use.
  var paused = false
  var configDelivered = false
  /**
   * Throws until impl is assigned, for example by updateImpl after ServerClient.whenReady fires.
   */
  val mScreenImpl: ScreenImpl
    get() = impl ?: throw UninitializedPropertyAccessException("lateinit property mScreenImpl has not been initialized")
  val listeners: ListenerList<ScreenEventListener> get() = screenListeners

  @JvmName("currentScreenInfo")
  fun getScreenInfo(): ScreenInfo? = ourScreenInfo
  /**
   * The started flag makes this one-shot, so queued tasks run once, when the first fetched config
   * is delivered.
   */
  fun runPendingTasks() {
    if (!started) {
      started = true

      pendingTasks.forEach { it.run() };
      pendingTasks.clear()
    }
  }

  init {
    ServerClient.whenReady { updateImpl("init") }
  }

  /**
   * Returns at once if the current impl already has the wanted type, so repeated calls from
   * serverListener only switch backends when isOutdated changes; otherwise the old impl is torn
   * down first.
   */
  fun updateImpl(reason: String) {
    if (ServerClient.get().isOutdated()) {
      val old = this.impl
      if (old != null) {
        if (old is OldScreenService) return // Already updated
        old.teardown()
      }
      val localImpl = OldScreenService()
      this.impl = localImpl
      localImpl.registerListener(listener)
      localImpl.start(AppGlobals.mainRunner())
      val s = "ScreenClient~ updateImpl use old screen impl by $reason"
      if (Tools.logEnabled()) Tools.logD("screen", null, s, null)
    } else {
      val old = this.impl
      if (old != null) {
        if (old is ScreenModule) return // Already updated
        old.teardown()
      }
      val localImpl = ScreenModule()
      this.impl = localImpl
      localImpl.registerListener(listener)
      ServerClient.get().register(localImpl)
      val s = "ScreenClient~ updateImpl use ipc screen impl by $reason"
      if (Tools.logEnabled()) Tools.logD("screen", null, s, null)
    }
  }

  companion object {
    val instance by lazy { ScreenClient() }

    @JvmStatic
    fun getScreenManager(): ScreenClient = instance
  }
}

// Values restored from storage (fromStore) never replace values that are already set
fun setOnOffs(holder: ScreenClient, value: List<OnOffs>, fromStore: Boolean) {
  // When fromStore is set, the equal-value branch is reached only while both lists are empty, so
  // restoring an empty list notifies listeners but leaves onOffOpened closed; a fetched equal list
  // returns without persisting or notifying.
  synchronized(holder) {
    if (fromStore && holder.onOffs.isNotEmpty()) return
    if (holder.onOffs == value) {
      if (fromStore) holder.screenListeners.forEach { it.onOnOffChanged(value) }
      return
    }
    holder.onOffs = value

    if (!fromStore) {
      val storage = holder.storage
      storage.put(KEY_INTERVALS, storage.codec(Tools.listSerializer(OnOffs.serializer())), value)
      val s = "${TAG}~ onOffChanged: $value"
      if (Tools.logEnabled()) Tools.logD("screen", null, s, null)
    }
  }

  holder.onOffOpened.open()

  holder.screenListeners.forEach { it.onOnOffChanged(value) }
}

fun setConfigInfo(holder: ScreenClient, value: ConfigInfo, fromStore: Boolean) {
  synchronized(holder) {
    // A fetched config equal to the current one still drains pending tasks; restored configs never
    // do, so queued work waits for a server delivery.
    if (fromStore && holder.configInfo !== ConfigInfo.EMPTY) return
    if (holder.configInfo == value) {
      if (!fromStore) {
        holder.runPendingTasks()
      }
      return
    } else {
      holder.configInfo = value
    }

    if (!fromStore) {
      val storage = holder.storage
      storage.put(KEY_CONFIG, storage.codec(ConfigInfo.serializer()), value)
      val s = "${TAG}~ configInfoChanged: $value"
      if (Tools.logEnabled()) Tools.logD("screen", null, s, null)
    }
  }

  holder.configOpened.open()

  holder.configListeners.forEach { it.onConfigChanged(value) }
  if (!fromStore) {
    holder.runPendingTasks()
  }
}

fun setScreenInfo(holder: ScreenClient, value: ScreenInfo, str:String, fromStore: Boolean) {
  synchronized(holder) {
    if (fromStore && holder.screenInfo !== ScreenInfo.EMPTY) return
    // The value counts as unchanged only when both the info and its string match; a restore while
    // still EMPTY that equals the current value just re-notifies listeners.
    if (holder.screenInfo == value&&holder.screenStr==str) {
      if (fromStore) { holder.screenListeners.forEach { it.onScreenChanged(value, str) } }

      return
    } else {
      holder.screenInfo = value
      holder.screenStr = str
    }

    if (!fromStore) {
      val storage = holder.storage
      storage.put(KEY_SCREEN, storage.codec(ScreenInfo.serializer()), value)
      holder.storage.putString(KEY_SCREEN_STR, str)
      val s = "${TAG}~ screenInfoChanged: $value"
      if (Tools.logEnabled()) Tools.logD("screen", null, s, null)
    }
  }

  holder.screenOpened.open()

  holder.screenListeners.forEach { it.onScreenChanged(value, str) }
}

private const val TAG = "ScreenClient"

private const val KEY_SCREEN = "screenclient_screen_info"

private const val KEY_SCREEN_STR = "screenclient_screen_str"

private const val KEY_CONFIG = "screenclient_config_info"

private const val KEY_INTERVALS = "screenclient_onoffs"
