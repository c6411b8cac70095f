/*
 * Holds a versioned map of config strings and parses each entry as JSON on demand, caching the
 * result per instance. It can merge two configs and writes the version and the map into a Parcel.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.data.ParcelCreator
import dorsazo.client.SafeParcelable
import app.binding.ParcelDecoder as ParcelWriter
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

@Keep
@Serializable
data class ConfigInfo(
    @JvmField val version: Long = 0,
    @JvmField val configs: Map<String, String> = emptyMap()
    ) :
    SafeParcelable() {

    // Parsed JSON per config key, filled on first access
    @Transient
    private val mConfigJsonMap = HashMap<String, JSONObject>()
    /**
     * Returns the cached JSONObject when present; otherwise it parses the raw string and caches
     * it, or returns null for a missing key.
     */
    operator fun get(key: String): JSONObject? {
        val ret = mConfigJsonMap[key]
        if (ret != null) {
            return ret
        }
        val value = configs[key] ?: return null
        try {
            val json = JSONObject(value)
            mConfigJsonMap[key] = json
            return json
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Reached only after a JSONException, when ret is still null, so a malformed entry returns
        // null and is parsed again on every call.
        return ret
    }

    /**
     * Entries from other replace this one's on duplicate keys, and the result's version is the sum
     * of both, so 3 plus 4 gives 7.
     */
    operator fun plus(other: ConfigInfo): ConfigInfo {
        val incConfigs = HashMap(this.configs)
        incConfigs.putAll(other.configs)
        return ConfigInfo(other.version + this.version, incConfigs)
    }

    companion object {
        @JvmField val EMPTY = ConfigInfo()
        @JvmField val CREATOR: Parcelable.Creator<ConfigInfo> = ParcelCreator(2)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = ParcelWriter.beginObjectHeader(dest, 20293)
        ParcelWriter.writeCompactInt32(dest, 1, 8); dest.writeLong(version)
        ParcelWriter.writeStringMap(dest, 2, configs)
        ParcelWriter.endObjectHeader(dest, header)
    }
}
