/*
 * Certificate exception with mutable notAfter and notBefore values, zero until assigned.
 */
package app.netcore

import java.security.cert.CertificateException

class CertValidityException(msg: String) : CertificateException(msg, null) {
    @JvmField
    var notAfter: Long = 0
    @JvmField
    var notBefore: Long = 0
}
