package app.config

/**
 * The store keys that belong to one env: NetCoreManager drops them all when the build's env
 * differs from the stored one (NetCoreManager.CLEAR_KEYS). Modules that keep env-bound data add
 * their keys here (OnOffManager: "onoff_onoffs").
 */
object ConfigKeys {
    @JvmField
    val keys: MutableSet<String> = linkedSetOf("netcore_user", "netcore_block", "netcore_client", "netcore_lookup", "netcore_token")
}
