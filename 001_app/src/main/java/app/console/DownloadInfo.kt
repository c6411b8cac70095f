package app.console

import org.json.JSONException
import org.json.JSONObject

/**
 * type picks a branch, but every type stores and serializes the same three fields.
 */
class DownloadInfo(val type: Int) {

    var downloadUrl: String? = null
    var etag: String? = null
    var modifyTime: String? = null

    constructor(downloadUrl: String, type: Int, etag: String?, modifyTime: String?) : this(type) {
        when(type) {
            0, 1 -> {
                this.downloadUrl = downloadUrl
                this.etag = etag
                this.modifyTime = modifyTime
            }
            2 -> {
                this.downloadUrl = downloadUrl
                this.etag = etag
                this.modifyTime = modifyTime
            }
            else -> {
                this.downloadUrl = downloadUrl
                this.etag = etag
                this.modifyTime = modifyTime
            }
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        when(type) {
            // org.json drops a key when its value is null, so unset fields do not appear in the
            // JSON.
            0, 1 -> return JSONObject()
                .put("downloadUrl", downloadUrl).put("etag", etag).put("modifyTime", modifyTime)
            2 -> {
                return JSONObject().put("downloadUrl", downloadUrl).put("etag", etag).put("modifyTime", modifyTime)
            }
            else -> {
                return JSONObject().put("downloadUrl", downloadUrl).put("etag", etag).put("modifyTime", modifyTime)
            }
        }
    }

    override fun toString(): String {
        return when (type) {
            // For type 2 the three fields are printed under token labels, and expiration is always
            // Long.MAX_VALUE. Other types use the default Object text.
            2 -> "OSSFederationToken [tempAk=$downloadUrl, tempSk=$etag" + ", securityToken=$modifyTime, expiration=${Long.MAX_VALUE}]"
            else -> super.toString()
        }
    }
}
