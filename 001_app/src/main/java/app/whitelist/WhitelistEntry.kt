package app.whitelist

/**
 * A white list that can be rebuilt on demand (app.verify.PackageVerifier: the trusted packages of
 * com.dorsazo.custom); reason is only for logs and may be null.
 */
interface WhitelistEntry {
    fun refresh(reason: String?)
}
