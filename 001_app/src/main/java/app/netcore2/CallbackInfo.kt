package app.netcore2

import app.network2.Version

/** Who registered a netcore callback: the API version it speaks, its uid, package and version. */
data class CallbackInfo(
    @JvmField val apiVersion: Int,
    @JvmField val uid: Int,
    @JvmField val packageName: String,
    @JvmField val version: Version,
)
