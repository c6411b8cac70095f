package app.dispatch

import app.binding.ParcelDecoder
import app.bridge.CallbackBridge
import app.bridge.MessageListener
import app.core.BoundDispatcher
import app.im.ImManager
import app.job.FunctionArgTask
import app.netcore2.NetCoreManager
import ashy.earl.common.util.ListenerList
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenManager
import com.dorsazo.data.DispatchVersion
import dorsazo.client.KeyValueStore
import kotlinx.serialization.builtins.ListSerializer
import sorting.ActionBuilder

/**
 * The dispatch module: holds the release version ("chk_ds_release_version") of the own screen and
 * its sub screens, one DispatchManager checking each screen, and tells listeners and the remote
 * clients when a version changes. Versions are kept in the store under "dispatch_version_2"
 * together with the env token ("dispatch_env_token") they were fetched under.
 */
class DispatchConfigStore : BaseModule() {

    val configStore: KeyValueStore = ActionBuilder.keyValueStore()

    /** The same store, under the name the loader uses. */
    val store: KeyValueStore
        get() = configStore

    lateinit var mEnvToken: EnvToken

    /** The own screen id, -1 until screen info is known. */
    @JvmField
    var screenId = -1L

    /** Versions of the own screen and its sub screens. Replaced, never changed in place. */
    @Volatile
    var versions: List<DispatchVersion> = emptyList()

    val dispatchVersions: List<DispatchVersion>
        get() = versions

    var currentVersion: DispatchVersion? = null

    /** Shown by the version command; versions are passed on at once. */
    var delayDispatch = false

    /** DispatchListener items. */
    @JvmField
    val listeners = ListenerList<DispatchListener>()

    /** VersionCallback items (the dispatch service's notifiers). */
    @JvmField
    val callbacks = ListenerList<VersionCallback>()

    /** One release-version checker per screen id. */
    private val managers = HashMap<Long, DispatchManager>()

    override fun init() {
        mEnvToken = EnvToken(ParcelDecoder.deviceManager().currentEnv().envToken,
            DispatchUtils.nodeHash(NetCoreManager.getInstance().getLookup()))
        screenId = ScreenManager.get().screenInfo?.id ?: -1L
        ImManager.instance.addMessageListener(CommandRouter(this, 0))
        // The IM coming back online (state 5) asks for a check, held back after a flick (state 7
        // shortly before).
        val flick = FlickListener(this)
        ImManager.instance.addStateListener(object : MessageListener {
            override fun onStateChanged(state: Int) {
                flick.onEvent(state)
            }

            override fun onNewMsg(userId: String, content: String) {
            }
        })
        // Stored versions are read on the db loop; didInit (CallbackBridge kind 26) then keeps
        // those of the current env token, registers the listeners and starts the first refresh.
        val load = BoundDispatcher(1, this, DispatchConfigStore::class.java, "loadVersions",
            "loadVersions(J)Lkotlin/Pair;", 0, 5)
        val didInit = CallbackBridge(2, this, DispatchConfigStore::class.java, "didInit",
            "didInit(Lkotlin/Pair;Ljava/lang/Throwable;)V", 0, 26)
        AppGlobals.getDbScope().post(FunctionArgTask(load, screenId).then(didInit))
    }

    /** The version of the own screen, null before the first answer. */
    fun currentInfo(): DispatchVersion? = currentVersion

    /**
     * Makes sure a checker runs for the own screen and each sub screen (dropping the others),
     * then asks all of them to check.
     */
    fun refresh(reason: String, force: Boolean) {
        val info = ScreenManager.get().screenInfo ?: return
        screenId = info.id
        val ids = HashSet<Long>()
        ids.add(info.id)
        for (id in info.subScreenIds) {
            ids.add(id)
        }
        val it = managers.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            if (entry.key !in ids) {
                entry.value.cancel()
                it.remove()
            }
        }
        for (id in ids) {
            if (!managers.containsKey(id)) {
                managers[id] = DispatchManager(id)
            }
        }
        requestCheck(reason, false)
    }

    /**
     * Tells everyone the versions are gone (an empty version for each screen), so clients drop
     * what they hold, then checks again.
     */
    fun forceRefresh(reason: String) {
        val empty = ArrayList<DispatchVersion>()
        for (version in versions) {
            empty.add(DispatchVersion(mEnvToken.envToken, emptyList(), version.screenId))
        }
        if (empty.none { it.screenId == screenId }) {
            empty.add(DispatchVersion(mEnvToken.envToken, emptyList(), screenId))
        }
        for (version in empty) {
            update(version.screenId, version)
        }
        refresh(reason, true)
    }

    /** Screen info or config changed. */
    fun notifyChanged(reason: String, force: Boolean) {
        refresh(reason, force)
    }

    /** Asks every screen's checker for one check; [flick] holds it back after network flicks. */
    fun requestCheck(reason: String, flick: Boolean) {
        for (manager in managers.values) {
            manager.enabled = true
            manager.check(reason, flick)
        }
    }

    fun requestDispatch(reason: String, flick: Boolean) {
        requestCheck(reason, flick)
    }

    /** A checker lost its version for too long: the screen's version becomes empty. */
    fun invalidate(id: Long) {
        update(id, DispatchVersion(mEnvToken.envToken, emptyList(), id))
    }

    /**
     * A new version for screen [id]. An unchanged one is ignored; otherwise it replaces the stored
     * one, is saved and goes to the listeners and, through a VersionNotifier, to the clients.
     */
    fun update(id: Long, version: DispatchVersion) {
        val old = versions.firstOrNull { it.screenId == id }
        if (old == version) {
            return
        }
        val list = ArrayList<DispatchVersion>(versions.size + 1)
        for (v in versions) {
            if (v.screenId != id) {
                list.add(v)
            }
        }
        list.add(version)
        synchronized(this) {
            versions = list
            if (id == screenId) {
                currentVersion = version
            }
        }
        configStore.put("dispatch_version_2", configStore.adapter(ListSerializer(DispatchVersion.serializer())), list)
        configStore.put("dispatch_env_token", configStore.adapter(EnvToken.serializer()), mEnvToken)
        val s = "DispatchManager~ version changed[$id]: $old -> $version"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("dispatch", null, s, null)
        }
        for (listener in listeners) {
            if (id == screenId) {
                listener.onVersionChanged(version)
            } else {
                listener.onSubVersionChanged(id, version)
            }
        }
        AppGlobals.getMainScope().post(VersionNotifier(id, this, version))
    }

    companion object {
        @JvmField
        val instance: Lazy<DispatchConfigStore> = lazy { DispatchConfigStore() }

        /** Read to load the module's class; the same lazy as [instance]. */
        @JvmField
        val lazyInstance: Lazy<DispatchConfigStore> = instance

        /** Commands in an im control message that make the versions be checked again. */
        @JvmField
        val reloadCommands: Set<String> = setOf("chk_ds_release_version")

        @JvmStatic
        fun get(): DispatchConfigStore = instance.value
    }
}
