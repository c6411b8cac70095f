package services

import app.core.TrustEnvManager
import dorsazo.client.KeyValueStore

/**
 * The shared services the package install path reaches by name: the key-value store and the
 * device's trust-env state (its hostname is the trusted host found on the current link, "" when
 * the device is not in a trust env).
 */
object ServiceLocator {
    @JvmStatic
    fun kv(): KeyValueStore = KeyValueStore.instance

    @JvmStatic
    fun deviceInfo(): TrustEnvManager = TrustEnvManager.getInstance()
}
