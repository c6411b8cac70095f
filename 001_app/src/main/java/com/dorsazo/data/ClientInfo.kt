/*
 * Holds four string identifiers of a client and writes them into a Parcel as numbered fields. It
 * also lazily builds a JSON description of the device and app from build constants, the package
 * manager, the default locale, the time zone and the display. Each lazy value is computed once per
 * instance on first access and then kept, so later locale, time zone or display changes are not
 * reflected.
 */
package com.dorsazo.data

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.Keep
import app.data.ParcelCreator
import dorsazo.client.SafeParcelable
import app.runtime.AppGlobals
import app.binding.ParcelDecoder as ParcelWriter
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ClientInfo(
    @JvmField val mac: String,
    @JvmField val did: String,
    @JvmField val type: String,
    @JvmField val dType: String
) : SafeParcelable() {
    // Device and app description sent to the API as a JSON string
    val jsonForApi by lazy {
        val pm = AppGlobals.getAppContext().packageManager
        val pi = pm.getPackageInfo(AppGlobals.getPackageName(), 0)
        var deviceLang = Locale.getDefault().language + "-" + Locale.getDefault().country
        // Only two locales keep a script tag, and every other language-country pair collapses to
        // "en"; for example "fr-FR" gives "en" and "zh-TW" gives "zh-Hant".
        deviceLang = when(deviceLang) {
            "zh-CN" -> "zh-Hans"
            "zh-TW" -> "zh-Hant"
            else -> "en"
        }
        val windowManager = AppGlobals.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // Real metrics give the full display size, so a 1080 by 2400 screen yields "1080x2400" in
        // the screen field below.
        windowManager.defaultDisplay.getRealMetrics(metrics)
        "{" +
                "\"utype\":" + "\"${Build.MANUFACTURER},${Build.DEVICE}\", " +
                "\"dos\":" + "\"Android OS\", " +
                "\"dosv\":" + "\"${Build.VERSION.RELEASE}\", " +
                "\"model\":" + "\"${Build.MODEL}\", " +
                "\"boundleid\":" + "\"${AppGlobals.getPackageName()}\", " +
                "\"bundle_id\":" + "\"${AppGlobals.getPackageName()}\", " +
                "\"version\":" + "\"${pi.versionName}\", " +
                "\"version_code\":" + "${pi.versionCode}" + ", " +
                "\"language\":" + "\"${deviceLang}\", " +
                "\"tmzone\":" + "\"${TimeZone.getDefault().id}\", " +
                "\"screen\":" + "\"${metrics.widthPixels}x${metrics.heightPixels}\" }"
    }
    /**
     * Reads the package info separately from jsonForApi, so accessing this does not trigger the
     * JSON build.
     */
    val version by lazy {
        val pm = AppGlobals.getAppContext().packageManager
        val pi = pm.getPackageInfo(AppGlobals.getPackageName(), 0)
        pi.versionName
    }

    val versionCode by lazy {
        val pm = AppGlobals.getAppContext().packageManager
        val pi = pm.getPackageInfo(AppGlobals.getPackageName(), 0)
        pi.versionCode
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ClientInfo> = ParcelCreator(1)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The returned header must be passed to endObjectHeader after all fields are written, and
        // each string goes under its own field id, 1 to 4, in constructor order.
        val header = ParcelWriter.beginObjectHeader(dest, 20293)
        ParcelWriter.writeStringField(dest, 1, mac)
        ParcelWriter.writeStringField(dest, 2, did)
        ParcelWriter.writeStringField(dest, 3, type)
        ParcelWriter.writeStringField(dest, 4, dType)
        ParcelWriter.endObjectHeader(dest, header)
    }
}
