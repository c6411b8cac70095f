package app.core

import dorsazo.client.ClipBootToken
import dorsazo.client.KeyValueStore
import sorting.ActionBuilder

/** The shared managers MediaBlockMonitor reaches: the key-value store, the boot token, the rebooter. */
object BizManagers {
    @JvmStatic
    fun getKeyValueStore(): KeyValueStore = ActionBuilder.getKeyValueStore()

    /** The clipboard boot token; its generated flag is true on the first server run since boot. */
    @JvmStatic
    fun getBootFirstToken(): ClipBootToken = ClipBootToken.lazyToken.value as ClipBootToken

    /** Asked to reboot with a reason (e.g. "media-server-block"); null until a module installs it. */
    @JvmStatic
    val callback: MessageCallback?
        get() = ActionBuilder.rebooter
}
