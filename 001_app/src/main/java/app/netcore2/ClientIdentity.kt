/*
 * Holds a client's API version, uid, package name and package version, and compares and hashes
 * them field by field so that equal identities behave as equal keys in hash-based collections.
 */
package app.netcore2

import app.network2.Version

public class ClientIdentity constructor(
    val apiVersion: Int,
    val uid: Int,
    val pkg: String?,
    val pkgVersion: Version
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true;
        }
        if (other !is ClientIdentity) {
            return false;
        }
        val that = other as ClientIdentity;
        if (apiVersion != that.apiVersion) {
            return false;
        }
        if (uid != that.uid) {
            return false;
        }
        if (pkg != that.pkg) {
            return false;
        }
        if (pkgVersion != that.pkgVersion) {
            return false;
        }
        return true;
    }

    override fun hashCode(): Int {
        var result: Int = apiVersion;
        result = 31 * result + uid
        // A null pkg hashes as 0 through Kotlin's nullable hashCode extension, which agrees with
        // equals treating two null packages as equal.
        result = 31 * result + pkg.hashCode()
        result = 31 * result + pkgVersion.hashCode()
        return result
    }

    override fun toString(): String {
        return "ClientInfo(apiVersion=$apiVersion, uid=$uid, pkg=$pkg, pkgVersion=$pkgVersion)";
    }

}
