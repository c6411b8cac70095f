package app.openapi

/** What an access rule does with a matching call. */
enum class AccessAction {
    ALLOW,
    DENY,
}
