/*
 * Value holder for a package's name, version name, uid and numeric version, with equality over all
 * four fields and a hash code built from the same fields.
 */
package app.core

class PkgInfo(val name: String, val versionName: String, val uid: Int, val version: Long) {
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj !is PkgInfo) return false
        if (uid != obj.uid) return false
        if (name != obj.name) return false
        if (version != obj.version) return false
        if (versionName != obj.versionName) return false
        return true
    }

    override fun hashCode(): Int {
        var result = uid
        result = 31 * result + name.hashCode()
        // The 64-bit version is folded by xoring its high half into its low half, as Long.hashCode
        // does.
        result = 31 * result + (version xor (version shr 32)).toInt()
        result = 31 * result + versionName.hashCode()
        return result
    }

    override fun toString(): String {
        return "PkgInfo(uid=" + uid +
                ", name=" + name + ", version=" + version +
                ", versionName=" + versionName + ")"
    }

}
