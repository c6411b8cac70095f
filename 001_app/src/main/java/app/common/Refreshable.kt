package app.common

/** Fetches a fresh Aliyun OSS STS token from the cloud (CallbackDispatcher kind 0). */
interface Refreshable {
    fun refreshAliOssToken(): Any
}
