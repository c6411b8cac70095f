package app.handler

import app.api.ApiHandler

/**
 * The account reply handlers as SwitchEnvRequest numbers them: 13 restore_client and 14
 * register_client (a UserInfo), 15 signin_client (a Token), 7 the error policy of registering.
 */
class ResponseHandler(kind: Int) : ApiHandler(
    when (kind) {
        13 -> 5
        14 -> 3
        15 -> 4
        else -> 7
    }
)
