package com.dorsazo.server.report

import app.core.CallbackDispatcher
import app.netcore.NetCore
import app.runtime.AppGlobals
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import dorsazo.client.KeyValueStore

/**
 * Uploads report zips to Aliyun OSS. The STS credentials come from refresh_ali_sts (through
 * CallbackDispatcher.refreshAliOssToken) and are kept under "alioss_token" until they expire or
 * OSS rejects them. The OSS endpoint is the base url of the lookup's "UGCBE" node.
 */
class OssUploader {
    /** Holds the current STS token under "alioss_token". */
    val store: KeyValueStore = KeyValueStore.lazyValue.value

    /** The API the token is requested from. */
    val api: NetCore = NetCore.get()

    val provider = TokenProvider(this)

    private var client: OSSClient? = null
    private var endpoint: String? = null

    /**
     * Blocks until the file at [path] is stored as [objectKey] in [bucket]. Runs on an api
     * thread, never the main loop.
     */
    @Throws(ClientException::class, ServiceException::class)
    fun upload(bucket: String, objectKey: String, path: String) {
        val url = api.getLookup(30000L).nodeOf("UGCBE").first().baseUrl
        var c = client
        if (c == null || url != endpoint) {
            c = OSSClient(AppGlobals.getAppContext(), url, provider)
            client = c
            endpoint = url
        }
        c.putObject(PutObjectRequest(bucket, objectKey, path))
    }

    /** Hands OSS the stored STS token, fetching a new one when it is missing or expired. */
    class TokenProvider(private val uploader: OssUploader) : OSSFederationCredentialProvider() {
        private val refresher = CallbackDispatcher(0, uploader)

        @Throws(ClientException::class)
        override fun getFederationToken(): OSSFederationToken {
            val token = try {
                refresher.refreshAliOssToken() as OssStsToken
            } catch (e: Exception) {
                throw ClientException("refresh_ali_sts failed: $e", e)
            }
            return OSSFederationToken(token.accessKeyId, token.accessKeySecret, token.securityToken, token.expireTime)
        }

        /** Drops the stored token, so the next request fetches a new one. */
        fun resetToken() {
            KeyValueStore.remove(uploader.store, arrayOf("alioss_token"))
        }
    }

    companion object {
        @JvmField
        val lazyInstance: Lazy<OssUploader> = lazy(ReportObjectFactory(0) as () -> OssUploader)
    }
}
