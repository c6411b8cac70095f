package monitor

import kotlinx.serialization.Serializable

/**
 * Persisted session state: the [bootToken] the snapshot was written under and the
 * recorded [sessions]. An empty `bootToken` means no token is known yet.
 */
@Serializable
data class SessionPersist(val bootToken: String = "", val sessions: List<SessionRecord> = emptyList()) {
    companion object {
        /**
         * Same value as a default-constructed instance: no token and no sessions.
         */
        val EMPTY = SessionPersist("", emptyList())
        @JvmField
        val DEFAULT = EMPTY
    }
}
