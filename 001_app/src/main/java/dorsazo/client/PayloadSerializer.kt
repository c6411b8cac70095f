/*
 * Picks between two string encodings by kind: kind 0 holds a KSerializer and round-trips values as
 * JSON through the default codec, while kind 1 holds an HdmiMonitor and turns an HdmiRecordQueue
 * into a JSON array of its newest records.
 */
package dorsazo.client

import app.json.JsonUtils
import app.json2.JsonCodec
import monitor.HdmiMonitor
import monitor.HdmiRecordQueue
import kotlinx.serialization.KSerializer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PayloadSerializer {

    val payload: Any
    val kind: Int

    constructor(hdmiMonitor: HdmiMonitor) {
        kind = 1
        payload = hdmiMonitor
    }

    constructor(mSerializer: KSerializer<*>) {
        kind = 0
        payload = mSerializer
    }

    fun serialize(obj: Any?): String? {
        when(kind) {
            0 -> return JsonUtils.getJsonParser(JsonCodec.DEFAULT).encodeToString(payload as KSerializer<Any?>, obj)
            else -> {
                // In kind 1, obj must be an HdmiRecordQueue, or the cast throws
                // ClassCastException.
                val recordQueue = obj as HdmiRecordQueue
                val jSONArray = JSONArray()
                val records = recordQueue.records
                // At most the last 10 records, in reverse order.
                val first = if (records.size <= 10) 0 else records.size - 10
                for (i in records.size - 1 downTo first) {
                    try {
                        // Each record's toString must be a JSON object; a record that fails to
                        // parse is skipped, so the array can hold fewer entries.
                        jSONArray.put(JSONObject(records[i].toString()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
                return jSONArray.toString()
            }
        }
    }

    /**
     * Reads back what serialize wrote: kind 0 decodes with the KSerializer; kind 1 gives the JSON
     * array text itself, which the HDMI monitor parses.
     */
    fun deserialize(text: String): Any? {
        return when (kind) {
            0 -> JsonUtils.getJsonParser(JsonCodec.DEFAULT).decodeFromString(payload as KSerializer<Any?>, text)
            else -> text
        }
    }

}
