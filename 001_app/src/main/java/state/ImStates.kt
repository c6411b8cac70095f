package state

/**
 * Names of the IM manager's states for logs.
 */
object ImStates {
    @JvmStatic
    fun toName(state: Int): String = when (state) {
        1 -> "idle"
        2 -> "init"
        3 -> "got-login-info"
        4 -> "connecting"
        5 -> "logined"
        6 -> "login-by-other"
        7 -> "connect-error"
        8 -> "wait-network"
        else -> "unknown-$state"
    }
}
