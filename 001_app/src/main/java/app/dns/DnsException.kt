/*
 * Signals DNS resolution failures as an IOException; the Int code is not kept.
 */
package app.dns

import java.io.IOException

class DnsException : IOException {
    constructor(msg: String) : super(msg)

    constructor(
        s: String,
        code: Int
    ) : super(s)
}
