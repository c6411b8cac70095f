package com.dorsazo.server.report

import android.content.Context
import app.binding.ParcelDecoder
import app.runtime.AppGlobals
import com.umeng.analytics.MobclickAgent

/**
 * Sends analytics events to Umeng. Events go out only in release builds unless an event is forced.
 */
class UmengReporter {
    val context: Context = AppGlobals.getAppContext()

    /** False in debug builds, where only forced events are sent. */
    val enabled: Boolean = !AppGlobals.isDebug()

    /** Called once at start (ServerApp); the Umeng SDK needs no setup beyond its context. */
    fun init() {
        val s = "Umeng~ init, enabled: $enabled"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("report", null, s, null)
        }
    }

    /** Sends [event] with [values] as strings; [force] sends it even when not [enabled]. */
    fun sendEvent(event: String, force: Boolean, values: Map<String, Any?>) {
        if (!enabled && !force) {
            return
        }
        MobclickAgent.onEvent(context, event, values.mapValues { it.value.toString() })
    }

    fun report(event: String, force: Boolean, values: Map<String, Any?>) {
        sendEvent(event, force, values)
    }

    /** A package installed: [source] is who installed it, [type] "full" or "diff". */
    fun report(pkg: String, source: String, type: String) {
        reportInstall(pkg, source, type)
    }

    fun reportInstall(pkg: String, source: String, type: String) {
        sendEvent("pkg_install", false, mapOf("pkg" to pkg, "source" to source, "type" to type))
    }

    /** One API request of [pkg]: bytes up and down, times in ms, and its result state. */
    fun onApiRequest(pkg: String, api: String?, uploadBytes: Int, downloadBytes: Int, uploadTime: Int, downloadTime: Int, state: String?) {
        sendEvent("api_request", false, mapOf("pkg" to pkg, "api" to api, "ub" to uploadBytes, "db" to downloadBytes,
            "ut" to uploadTime, "dt" to downloadTime, "rst" to state))
    }

    /** Makes Umeng save its pending events now, before the process goes away. */
    fun flushReports() {
        MobclickAgent.onKillProcess(context)
    }

    companion object {
        @JvmField
        val lazyValue: Lazy<UmengReporter> = lazy(ReportObjectFactory(2) as () -> UmengReporter)

        @get:JvmName("instanceValue")
        val instance: UmengReporter
            get() = lazyValue.value

        @JvmStatic
        val inst: UmengReporter
            get() = lazyValue.value

        @JvmStatic
        fun getInstance(): UmengReporter = lazyValue.value

        @JvmStatic
        fun get(): UmengReporter = lazyValue.value
    }
}
