/*
 * A bound Android service that turns the shared ScreenManager's screen record and JSON text into
 * six Bundles and hands them to ScreenClient callers. onCreate registers a listener with the
 * manager, then builds the bundles once through loadScreenInfo; onDestroy removes that listener.
 * loadScreenInfo reads the first entry of the JSON "data" array and replaces all six bundle
 * properties together, or changes none of them when it returns early. pushBundles sends the
 * bundles held at that moment, plus the raw JSON, to a single client in a fixed order.
 */
package com.dorsazo.screen

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import app.aidl.ScreenClient
import app.netcore.NetCoreException
import app.screen2.ScreenCallbackList
import app.screen2.ScreenEventDispatcher
import app.screen2.ScreenServiceStub
import app.screen3.ScreenManager
import org.json.JSONException
import org.json.JSONObject

class ScreenService : Service() {

    @JvmField val manager: ScreenManager = ScreenManager.shared
    /**
     * Backing list that the callbacks property exposes.
     */
    private val stateHolder = ScreenCallbackList(0)
    /**
     * The same binder instance is returned from every onBind call.
     */
    private val binder = ScreenServiceStub(this)
    /**
     * This one instance is added in onCreate and removed in onDestroy, so the removal finds
     * exactly what was registered.
     */
    private val screenListener = ScreenEventDispatcher(0, this)

    /**
     * Each starts empty and is swapped for a new Bundle by loadScreenInfo, so until a load
     * succeeds pushBundles sends these empty ones.
     */
    var infoBundle = Bundle()
    var stateBundle = Bundle()
    var displayBundle = Bundle()
    var settingsBundle = Bundle()
    var shopBundle = Bundle()
    var pinBundle = Bundle()

    /** The legacy clients (IScreenService callbacks). */
    val callbacks: ScreenCallbackList get() = stateHolder

    /** Rebuilds the bundles from the current screen text. */
    fun refreshState() = loadScreenInfo()

    /** Sends the current bundles to one client. */
    fun notifyClient(client: ScreenClient) = pushBundles(this, client)

    override fun onCreate() {
        super.onCreate()
        manager.addScreenListener(screenListener)
        loadScreenInfo()
    }

    override fun onDestroy() {
        // Removal goes through the manager's screenListeners collection directly rather than
        // through a remove method.
        manager.screenListeners.remove(screenListener)
        super.onDestroy()
    }

    private fun loadScreenInfo() {
        // If either value is null, the method returns here and all six bundles keep their previous
        // contents.
        val si = manager.screenInfo ?: return
        val jsonStr = manager.screenString ?: return

        // These locals hold the fallback values that are used when a JSON key or section is
        // missing.
        var pubCsStatus = DEFAULT_VALUE
        var rptStatus = ""
        var pinNo = ""
        var pinExpireTm = 0L
        var pinType = DEFAULT_VALUE
        var pinServiceFunc = ""

        var shopEmail = ""
        var shopPhonenumber = ""
        var shopUsername = ""
        var shopLogo = ""
        var shopAddress = ""
        var shopName = ""

        // auto_start and run_level default to true, but only while "enable_func" is absent.
        var auto_start = true
        var run_level = true
        var power_off = false
        var screen_atribute = false
        var status_report = false
        var screen_snap = false
        var reverse = DEFAULT_VALUE
        var reverse_degree = ""
        var min_volume = DEFAULT_VALUE
        var max_volume = DEFAULT_VALUE
        var brightness = DEFAULT_VALUE
        var saturation = DEFAULT_VALUE
        var contrast = DEFAULT_VALUE
        var power_on_tm = ""
        var power_off_tm = ""
        var holidays_control = ""
        var on_off_policy = ""
        var cs_update_policy = ""

        var usePattern = ""
        var useageMd = "basic"
        var useageMdVal = DEFAULT_VALUE

        var width = 0
        var height = 0
        var screenRatio = ""

        try {
            // A return inside the try also skips the bundle rebuild, for example when "data" is
            // missing or empty.
            val data = JSONObject(jsonStr).optJSONArray("data") ?: return
            if (data.length() == 0) return
            val device = data.optJSONObject(0) ?: return

            device.optJSONObject("hardware_info")?.also { hardware ->
                usePattern = hardware.optString("use_pattern")
                useageMdVal = hardware.optInt("level")

                // For example, level 4 maps to "full" and level 7 maps to "basic"; a missing level
                // reads as 0 and also gives "basic".
                useageMd = when (useageMdVal) {
                    2->"low"
                    5->"function"
                    4->"full"
                    else->"basic"
                }
            }

            device.optJSONObject("display_info")?.also { info->
                // resolution is given as "width*height"
                info.optString("resolution")?.split("*")?.let { split ->
                    if (split.size == 2) {
                        width = split[0].toIntOrNull() ?: 0
                        height = split[1].toIntOrNull() ?: 0
                    }
                }
                screenRatio = info.optString("screenratio")
            }

            // optInt returns 0 for a missing key, which equals DEFAULT_VALUE.
            pubCsStatus = device.optInt("pub_cs_status")
            rptStatus = device.optString("rpt_status")

            pinNo = device.optString("pin_no")
            pinExpireTm = device.optLong("pin_expire_tm")
            pinType = device.optInt("pin_type")
            pinServiceFunc = device.optString("pin_service_func")

            device.optJSONObject("owner_shop")?.also { info ->
                shopEmail = info.optString("contact_email")
                shopPhonenumber = info.optString("shop_phone_number")
                shopUsername = info.optString("contact_username")
                shopLogo = info.optString("logo")
                shopAddress = info.optString("address")
                shopName = info.optString("shop_name")
            }

            // A flag is true only when its value is exactly 1, so a missing key turns auto_start
            // and run_level false once this section exists.
            device.optJSONObject("enable_func")?.also { info ->
                auto_start = info.optInt("set_auto_start") == 1
                run_level = info.optInt("set_run_level") == 1
                power_off = info.optInt("set_power_off") == 1
                screen_atribute = info.optInt("set_screen_attribute") == 1
                status_report = info.optInt("set_status_report") == 1

                screen_snap = info.optInt("set_screen_snap") == 1
                reverse = info.optInt("set_reverse")
                // The array is stored as its JSON text, such as "[0,180]", not as separate
                // numbers.
                reverse_degree = info.optJSONArray("set_reverse_degree")?.toString()?:""
            }

            device.optJSONObject("deploy_info")?.also { info ->
                info.optJSONArray("volume")?.also {
                    // Volume is taken only when the array has exactly two entries; a non-numeric
                    // entry falls back to 0 for min and 100 for max.
                    if (it.length() == 2) {
                        min_volume = it.optInt(0, 0)
                        max_volume = it.optInt(1, 100)
                    }
                }

                // These values are read as strings, so "80" and 80 both give 80; a missing or
                // non-numeric value gives DEFAULT_VALUE.
                brightness = info.optString("brightness")?.toIntOrNull()?:DEFAULT_VALUE
                saturation = info.optString("saturation")?.toIntOrNull()?:DEFAULT_VALUE
                contrast = info.optString("contrast")?.toIntOrNull()?:DEFAULT_VALUE
                power_on_tm = info.optString("power_on_tm")
                power_off_tm = info.optString("power_off_tm")
                holidays_control = info.optString("holidays_control")
                on_off_policy = info.optString("on_off_policy")
                cs_update_policy = info.optString("cs_update_policy")
            }
        } catch (tr: JSONException) {
            // After a parse error, fields read before the failure keep their parsed values and the
            // rest keep their defaults; the bundles below are still rebuilt.
            tr.printStackTrace()
            cs_update_policy = ""
        }

        infoBundle = Bundle().apply {
            putString("screen_name", si.name)
            putString("screen_label", si.label)
            putLong("screen_id", si.id)
            putString("screen_key", si.key)
            // screen_type is always an empty string.
            putString("screen_type", "")
            putLong("device_uid", si.uid)
            putLong("bind_user_id", si.bindUid)

            putString("use_pattern", usePattern)
            putInt("level", useageMdVal)
        }

        displayBundle = Bundle().apply {
            putInt("width", width)
            putInt("height", height)
            putString("screenratio", screenRatio)
            // Orientation 2 or 4 sets status to 1, and 3 or 4 sets reverse_rotate to 1, so
            // orientation 4 sets both.
            putInt("status",  when(si.orientation){
                2, 4-> 1
                else-> 0
            })
            putInt("physical_rotate",if(si.supportRotate){
                1
            } else {
                0
            })
            putInt("reverse_rotate",  when(si.orientation){
                3, 4-> 1
                else-> 0
            })
        }

        settingsBundle = Bundle().apply {
            putBoolean("auto_start", auto_start)
            putBoolean("run_level", run_level)
            putBoolean("power_off", power_off)
            putBoolean("screen_atribute", screen_atribute)
            putBoolean("status_report", status_report)
            putBoolean("screen_snap", screen_snap)
            putInt("reverse", reverse)
            // The bundle key is "reverse_degrees", which differs from the local's name.
            putString("reverse_degrees", reverse_degree)

            putInt("min_volume", min_volume)
            putInt("max_volume", max_volume)
            putInt("brightness", brightness)
            putInt("saturation", saturation)
            putInt("contrast", contrast)
            putString("power_on_tm", power_on_tm)
            putString("power_off_tm", power_off_tm)
            putString("holidays_control", holidays_control)
            putString("on_off_policy", on_off_policy)
            putString("cs_update_policy", cs_update_policy)
        }

        shopBundle = Bundle().apply {
            putLong("shopId", si.shopId)
            putString("contactEmail", shopEmail)
            putString("shopPhonenumber", shopPhonenumber)
            putString("contactUsername", shopUsername)
            putString("logo", shopLogo)
            putString("address", shopAddress)
            putString("shopName", shopName)
        }

        pinBundle = Bundle().apply {
            putString("pin_no", pinNo)
            putLong("pin_expire_tm", pinExpireTm)
            putInt("pin_type", pinType)
            putString("pin_service_func", pinServiceFunc)
        }

        stateBundle = Bundle().apply {
            putString("bindState", if (si.bind) "bind" else "unbind")
            // Both group keys follow joinGroup, but their not-joined strings differ: "unjoin" and
            // "not-join".
            if (si.joinGroup) {
                putString("sgState", "joined")
                putString("linkmoveState", "joined")
            } else {
                putString("sgState", "unjoin")
                putString("linkmoveState", "not-join")
            }
            putString("playState", if (si.startPlay) "start" else "stop")
            // runLevel carries the word chosen from the hardware level above, not the number.
            putString("runLevel", useageMd)
            putString("contentVersion", si.version)
            putInt("pub_cs_status", pubCsStatus)
            putString("rpt_status", rptStatus)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * Nothing is sent unless both manager values are non-null; the bundles themselves are not
         * rebuilt here, so clients get whatever the last loadScreenInfo produced.
         */
        fun pushBundles(service: ScreenService, client: ScreenClient) {
            val si = service.manager.screenInfo ?: return
            val jsonStr = service.manager.screenString ?: return
            // The order is: key and id, then the info, display, settings, shop and pin bundles,
            // then the raw JSON, with the state bundle last.
            client.onEvent(si.key, si.id.toString())
            client.onRotationChanged(service.infoBundle)
            client.onVisibilityChanged(service.displayBundle)
            client.onFrameUpdated(service.settingsBundle)
            client.onPowerChanged(service.shopBundle)
            client.onTouchEvent(service.pinBundle)
            client.onCommand(jsonStr)
            client.onLayoutChanged(service.stateBundle)
        }
    }
}
