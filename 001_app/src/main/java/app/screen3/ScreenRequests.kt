package app.screen3

import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore2.ResponseParser
import com.dorsazo.data.ScreenInfo
import org.json.JSONObject
import java.io.File

/** An uploaded file as the cloud answers it: its id, file id, thumbnail, key and url. */
data class UploadResult(
    @JvmField val id: String,
    @JvmField val fileId: String,
    @JvmField val thumb: String,
    @JvmField val key: String,
    @JvmField val url: String,
)

/** Uploads a screenshot of the screen (screen_key) as a photo; answers an UploadResult. */
class UploadPhotoRequest(val file: File, val screenKey: String) : EngineBase("upload-photo") {
    override fun execute(engine: NetCore): Any? =
        engine.uploadFile("upload_photo", "/file/upload_photo", mapOf("screen_key" to screenKey), file, parser = ResponseParser(9))

    /** Runs on the calling (worker) thread with the given engine. */
    fun perform(engine: NetCore): Any? = runWithEngine(engine)
}

/** Uploads a screen recording made for the cloud command (csId = its label); answers an UploadResult. */
class UploadVideoRequest(val screenKey: String, val screenId: Long, val file: File, val csId: String?) : EngineBase("upload-video") {
    override fun execute(engine: NetCore): Any? =
        engine.uploadFile(
            "upload_video", "/file/upload_video",
            mapOf("screen_key" to screenKey, "screen_id" to screenId.toString(), "cs_id" to (csId ?: "")),
            file, parser = ResponseParser(8)
        )

    fun perform(engine: NetCore): Any? = runWithEngine(engine)
}

/**
 * Tells the cloud about an uploaded screenshot of the screen: snap number (display), time of the
 * snap round and index in that round (1 for the main display).
 */
class ScreenSnapRequest(
    val screenKey: String,
    val photo: UploadResult,
    val snapNo: Int = 0,
    val snapTime: Long = System.currentTimeMillis(),
    val index: Int = 1,
) : EngineBase("screen-snap") {
    override fun execute(engine: NetCore): Any? {
        val params = JSONObject()
            .put("screen_key", screenKey)
            .put("photo_id", photo.id)
            .put("file_id", photo.fileId)
            .put("photo_url", photo.url)
            .put("snap_no", snapNo)
            .put("snap_ts", snapTime)
            .put("index", index)
        return engine.getApi(ScreenAction.API_PATH, "screen_snap", params.toString(), ResponseParser(5), NetCore.defaultErrorHandler)
    }

    fun perform(engine: NetCore): Any? = runWithEngine(engine)
}

/** screen_edit: reports a change of the screen's own state (type/value plus extra fields such as disk info). */
class ScreenEditRequest(
    val screenInfo: ScreenInfo,
    val editType: String,
    val editValue: String,
    val extras: HashMap<String, String>,
    val flags: Int,
) : EngineBase("screen-edit") {
    override fun execute(engine: NetCore): Any? {
        val params = JSONObject()
            .put("screen_id", screenInfo.id)
            .put("screen_key", screenInfo.key)
            .put("type", editType)
            .put("value", editValue)
            .put("flags", flags)
        for ((k, v) in extras) params.put(k, v)
        return engine.getApi(ScreenAction.API_PATH, "screen_edit", params.toString(), ResponseParser(5), NetCore.defaultErrorHandler)
    }
}
