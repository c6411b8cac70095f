/*
 * Holds one allowed package and signature pair under a fixed serial name, and normalize returns a
 * copy whose signature has passed through ByteUtils.normalizeSignature.
 */
package app.openapi

import app.util4.ByteUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.open.OpenApiAccessManager.AllowedEntry")
data class AllowedEntry(val pkg: String = "", val signature: String = "") {
    fun normalize(): AllowedEntry {
        val normalizedSig = ByteUtils.normalizeSignature(this.signature)
        return AllowedEntry(this.pkg, normalizedSig)
    }
}
