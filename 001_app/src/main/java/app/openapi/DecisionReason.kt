package app.openapi

/** Why an open api call was allowed or refused. */
enum class DecisionReason {
    NONE,
    NO_MATCHING_BLOCK,
    ACCESS_DENIED,
    RATE_LIMITED,
}
