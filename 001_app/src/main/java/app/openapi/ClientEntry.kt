/*
 * Per-uid record of a debug client, its bridge, and its domain state.
 */
package app.openapi

data class ClientEntry(val uid: Int, val pkg: String, val bridge: ShellCallbackStub, val version: Int, var domain: String = "", var enabled: Boolean = false, var registered: Boolean = false)
