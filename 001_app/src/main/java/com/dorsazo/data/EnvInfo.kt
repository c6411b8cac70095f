/*
 * Holds a list of named environments, each with base URLs and NTP servers, and a list of supported
 * device profiles, all serializable with kotlinx.serialization and writable to a Parcel. Each
 * writeToParcel nests numbered fields inside a header section opened and closed through the
 * ParcelDecoder helpers. myDevice scores the device profiles against the running build. pullEnv
 * returns a reordered copy with a chosen environment first, optionally replacing its base URLs
 * from a system property.
 */
package com.dorsazo.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemProperties
import app.data.ParcelCreator
import dorsazo.client.SafeParcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.binding.ParcelDecoder as Utils

@Serializable
data class EnvInfo(
    @SerialName("env_list") val envList: List<Env>,
    @SerialName("supported_devices") val supportDevices: List<Device>
) : SafeParcelable() {
    @Serializable
    data class Env(
        @SerialName("name_en") val nameEn: String = "",
        @SerialName("name_cn") val nameCn: String = "",
        @SerialName("base_urls") val baseUrls: List<String> = emptyList(),
        @SerialName("ntp_servers") val ntpServers: List<String> = emptyList()
    ) : SafeParcelable() {
        companion object {
            @JvmStatic
            fun token(nameEn: String, baseUrls: List<String>, ntpServers: List<String>): String {
                // Joins nameEn with the hash of both lists' string forms run together, so "prod"
                // gives "prod-" plus that hash, which can be negative. Equal inputs always give
                // equal tokens.
                return "$nameEn-${("$baseUrls$ntpServers").hashCode()}"
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Env> = ParcelCreator(7)
        }

        /**
         * Computed on first access only; a copy() gets its own lazy value, so a changed baseUrls
         * yields a new token.
         */
        val envToken: String by lazy { token(nameEn, baseUrls, ntpServers) }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // 20293 marks the object header
            val header = Utils.beginSection(dest, 20293)
            Utils.writeString(dest, 1, nameEn)
            Utils.writeString(dest, 2, nameCn)
            // Unlike the strings, the lists go through the plain Parcel call, so each is wrapped
            // in its own section tagged 3 or 4. Every beginSection is closed by endSection with
            // the value it returned.
            val baseUrlsStart = Utils.beginSection(dest, 3)
            dest.writeStringList(baseUrls)
            Utils.endSection(dest, baseUrlsStart)
            val ntpServersStart = Utils.beginSection(dest, 4)
            dest.writeStringList(ntpServers)
            Utils.endSection(dest, ntpServersStart)
            // The header is closed last, after every field has been written inside it.
            Utils.endSection(dest, header)
        }
    }

    @Serializable
    data class Device(
        val manufacturer: String,
        val model: String,
        val brand: String,
        val device: String,
        val name: String,
        @SerialName("did_from") val didFrom: String,
    ) : SafeParcelable() {
        companion object {
            const val ALL = "*"

            @JvmField
            val CREATOR: Parcelable.Creator<Device> = ParcelCreator(6)
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // 20293 marks the object header
            val header = Utils.beginSection(dest, 20293)
            Utils.writeString(dest, 1, manufacturer)
            Utils.writeString(dest, 2, model)
            Utils.writeString(dest, 3, brand)
            Utils.writeString(dest, 4, device)
            Utils.writeString(dest, 5, name)
            Utils.writeString(dest, 6, didFrom)
            Utils.endSection(dest, header)
        }
    }

    // Picks the supported device matching the most build fields; "*" matches any value.
    fun myDevice(): Device? {
        var finalDevice: Device? = null
        // Starting at -1 lets an entry whose fields are all "*" (score 0) still be chosen.
        var maxScore = -1

        val Manufacturer = Build.MANUFACTURER
        val Model = Build.MODEL
        val Brand = Build.BRAND
        val BuildDevice = Build.DEVICE
        val Name = Build.PRODUCT
        for (d in this.supportDevices) {
            var s = 0
            // Each field adds 1 on an exact match and 0 on "*". Any other value skips the entry
            // through continue. For example, an entry with model "*" and the other four fields
            // matching scores 4.
            s += when {
                Manufacturer == d.manufacturer -> 1
                d.manufacturer == Device.ALL -> 0
                else -> continue
            }
            s += when {
                Model == d.model -> 1
                d.model == Device.ALL -> 0
                else -> continue
            }
            s += when {
                Brand == d.brand -> 1
                d.brand == Device.ALL -> 0
                else -> continue
            }
            s += when {
                BuildDevice == d.device -> 1
                d.device == Device.ALL -> 0
                else -> continue
            }
            s += when {
                Name == d.name -> 1
                d.name == Device.ALL -> 0
                else -> continue
            }

            // Strict comparison keeps the earliest entry among equal scores.
            if (s > maxScore) {
                maxScore = s
                finalDevice = d
            }
        }
        // Returns null if no entry survived the filters, including when supportDevices is empty.
        return finalDevice
    }

    fun pullEnv(env: String): EnvInfo {
        val targetIndex = this.envList.indexOfFirst { it.nameEn == env }
        // An unknown name or one already first returns this same instance unchanged.
        if (targetIndex == -1 || targetIndex == 0) {
            return this
        }
        val envList = ArrayList<Env>(this.envList.size)
        var targetEnv = this.envList[targetIndex]
        if (targetEnv.nameEn == "k8slocal") {
            val lookup = SystemProperties.get("persist.sys.k8s_lookup")!!
            if (lookup.isNotEmpty() && lookup.startsWith("http://")) {
                targetEnv = targetEnv.copy(baseUrls = listOf(lookup))
                val msg = "k8s use lookup: $targetEnv"
                if (Utils.isLoggable()) {
                    Utils.log("NetCore", null, msg, null)
                }
            }
        }
        // The target goes first and the rest keep their relative order: [a, b, c] with target c
        // becomes [c, a, b].
        envList.add(0, targetEnv)
        this.envList.forEachIndexed { index, env ->
            if (index != targetIndex) {
                envList.add(env)
            }
        }
        // The new instance shares the same supportDevices list.
        return EnvInfo(envList, this.supportDevices)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // 20293 marks the object header
        val header = Utils.beginSection(dest, 20293)
        // Both lists go into the header section as typed lists under field numbers 1 and 2.
        Utils.writeTypedList(dest, 1, envList, false)
        Utils.writeTypedList(dest, 2, supportDevices, false)
        Utils.endSection(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EnvInfo> = ParcelCreator(8)
    }
}
