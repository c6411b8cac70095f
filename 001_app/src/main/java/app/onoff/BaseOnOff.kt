package app.onoff

import android.content.Intent
import app.binding.ParcelDecoder
import app.runtime.AppGlobals

/**
 * One way of powering this device off and setting when it powers on again; OnOffSelector picks the
 * first one the device supports. name is what the console shows.
 */
abstract class BaseOnOff(@JvmField val name: String?) {
    abstract fun getDescription(): String?

    abstract fun isSupported(): Boolean

    /** The power-on time set in the hardware (UTC millis), 0 when none. */
    abstract fun getNextBootTime(): Long

    abstract fun setNextBootTime(utcTime: Long)

    fun setPowerOnTime(time: Long) = setNextBootTime(time)

    fun getPowerOnTime(): Long = getNextBootTime()

    /** Shuts the device down (the system's shutdown request; this server is a system app). */
    open fun powerOff() {
        ParcelDecoder.logWarning("OnOffImpl", "powerOff by shutdown request")
        val intent = Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN")
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppGlobals.getAppContext().startActivity(intent)
    }

    /** What the onoff command shows: the impl's name and its match rule. */
    val type: String get() = name ?: ""

    fun label(): String? = getDescription()

    override fun toString(): String = "$name(${getDescription()})"
}
