package app.instances

import app.core.TrustEnvManager
import dorsazo.client.KeyValueStore

/** The shared instances, under the names the callers use. */
object Instances {
    @JvmStatic
    fun keyValueStore(): KeyValueStore = KeyValueStore.getKeyValueStore()

    @JvmStatic
    fun trustEnvManager(): TrustEnvManager = TrustEnvManager.getInstance()
}
