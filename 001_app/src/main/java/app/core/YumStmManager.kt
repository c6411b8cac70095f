/*
 * Tracks whether the screen's bind state has been reported to an stm service, and persists that
 * state in a store under "yum_stm_state". init posts two setup fixes to dbScope and observes the
 * stored state, which didReadState copies into memory. updateBind stores a new, unreported state
 * and then registers or unregisters through the binder from StmServiceConnection, but only on a
 * yum build whose screen type is yum. markReported, also reached through saveState, sets the
 * reported flag and persists it. fixSetupProp and fixSetupPkgState adjust the screentype property
 * and check for the stm package when the setup wizard is older than 1.1.22.
 */
package app.core

import android.content.pm.PackageManager
import android.os.SystemProperties
import adb.ValbeRenClient
import app.network2.Version
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.screen3.ScreenManager
import app.util4.Helpers
import org.json.JSONObject
import app.atm.AtmInterfaceProxy
import app.pkg2.AppUtils
import adb.SystemPropertiesModule
import sorting.ActionBuilder

object YumStmManager : BaseModule() {
    /**
     * Starts as no known bind and not reported; it is replaced by the stored state once it is
     * read, or by the first updateBind.
     */
    private var state = ReportState(null, false)

    private val stateStore = ActionBuilder.createStore()
    /**
     * Gives updateBind the binder it casts to AtmInterfaceProxy for registering and unregistering.
     */
    private val serviceBinder = StmServiceConnection(this)


    private fun logV(msg: String) {
        Helpers.L.logVerbose("YumStmManager", msg)
    }

    private fun logW(msg: String) {
        Helpers.L.logWarn("YumStmManager", msg)
    }

    // Keeps the last bind value and marks it as reported to the stm service
    fun markReported() {
        state = ReportState(state.lastBind, true)
        // Uses the same key that init observes, so after a restart didReadState restores
        // reported=true and updateBind can skip an unchanged value.
        stateStore.put("yum_stm_state", ReportState.serializer(), state)
    }

    private fun getScreenNums() : String {
        val screenState = ScreenManager.shared.screenState
        // Returns either a text starting with "Error" or the collected numbers; updateBind tells
        // the two apart with startsWith("Error").
        val string = screenState.screenString ?: return "Error: screen string null"
        val nums = HashSet<String>()
        try {
            val listArray = JSONObject(string).optJSONArray("data") ?: return "Error: data null"
            if (listArray.length() == 0) {
                return "Error: data null"
            }
            val data_0_obj = listArray.optJSONObject(0) ?: return "Error: data0 null"
            val hardwareInfo = data_0_obj.optJSONObject("hardware_info") ?: return "Error: hardware_info null"
            val devicenum = hardwareInfo.optString("devicenum") ?: return "Error: devicenum null"
            nums.add(devicenum)
            val all_displayinfo = data_0_obj.optJSONArray("all_displayinfo")
            if (all_displayinfo != null) {
                repeat(all_displayinfo.length()) {
                    all_displayinfo.optJSONObject(it)?.let { panelItem ->
                        panelItem.optString("displaynum")?.let {displayNum ->
                            nums.add(displayNum)
                        }
                    }
                }
            }
        } catch (th: Throwable) {
            // parse errors keep the nums collected so far
        }
        // A devicenum "A1" with displays "B1" and "B2" gives those three joined by ", ". The set
        // drops duplicates and does not fix their order.
        return nums.joinToString()
    }

    private fun fixSetupPkgState(reason: String) {
        val buildVersion = ConfigManager.buildVersion
        val setupVersion = getPackageVersion("com.dorsazo.setupwizard")
        // The setup wizard counts as working at version 1.1.22 or newer.
        val setupWorking = setupVersion >= Version.parse("1.1.22")
        if (buildVersion == "yum" && !setupWorking) {
            val screenType = SystemProperties.get("persist.sys.screentype", "")
            // Here an unset property reads as "", so the check goes on only when the screen type
            // is explicitly "yum".
            if (screenType != "yum") {
                logV("fixSetupPkgState[$reason] ignored by screenType: $screenType")
                return
            }
            val pm = AppGlobals.shared.appContext.packageManager
            try {
                // Reaching the catch means com.yum.atm is not installed; if it is installed, the
                // method returns here.
                pm.getPackageInfo("com.yum.atm", 0)
                logV("fixSetupPkgState[$reason] ignored by stm exist")
                return
            } catch (e: PackageManager.NameNotFoundException) {
                ValbeRenClient.runWhenConnected {
                }
            }
        } else {
            logV("fixSetupPkgState[$reason] ignored by env[$buildVersion] or setup working[$setupWorking]")
        }
    }

    private fun getPackageVersion(pkgName: String): Version {
        val pm = AppGlobals.shared.appContext.packageManager
        return try {
            Version.parse(pm.getPackageInfo(pkgName, 0).versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is not installed yields Version.EMPTY rather than an exception.
            return Version.EMPTY
        }
    }

    override fun init() {
        // fixSetupProp is posted before fixSetupPkgState, which reads the screentype property that
        // fixSetupProp may set.
        AppGlobals.shared.dbScope.post { fixSetupProp() }
        AppGlobals.shared.dbScope.post { fixSetupPkgState("init") }
        stateStore.observe("yum_stm_state", ReportState.serializer(), ::didReadState)
    }

    fun updateBind(value: Boolean, force: Boolean) {
        // For example, when lastBind is true and reported is true, updateBind(true, false) returns
        // at once. If reported is still false, the same value is sent again; force always sends.
        if (!force && value == state.lastBind && state.reported) {
            return
        }
        logV("bind changed: $state -> $value")
        // The state is reset to unreported and persisted before any call, so a failed or skipped
        // registration is retried by the next updateBind.
        state = ReportState(value, false)
        stateStore.put("yum_stm_state", ReportState.serializer(), state)
        val args = serviceBinder
        if (value) {
            AppGlobals.shared.dbScope.post { fixSetupPkgState("bind-screen") }
            val screenConfig = ScreenManager.shared.screenState.mergedConfig
            // An empty store code counts as missing; with no store code nothing is registered and
            // the state stays unreported.
            val storecode = screenConfig?.get("shop_info")?.optString("storecode")?.takeIf { it.isNotEmpty() }
            if (storecode != null) {
                val screenConfig_ = ScreenManager.shared.screenState.mergedConfig
                // tag_id falls back to "85" when it is missing or empty.
                val tagId = screenConfig_?.get("shop_info")?.optString("tag_id")?.takeIf { it.isNotEmpty() } ?: "85"
                val buildVersion = ConfigManager.buildVersion
                // Unlike fixSetupPkgState, here an unset screentype defaults to "yum" and so
                // allows registration.
                val defaultBuild = SystemProperties.get("persist.sys.screentype", "yum")
                if (buildVersion == "yum" && defaultBuild == "yum") {
                    try {
                        logV("stmRegister: storeCode=$storecode, tagId=$tagId, service: ${args.awaitBinder()}")
                        val screenId = ScreenManager.shared.screenState.screenInfo?.id?.toString()
                        if (screenId != null && screenId.isNotEmpty()) {
                            val displayNum = getScreenNums()
                            if (displayNum.startsWith("Error")) {
                                logW("stmRegister, get screen num error: $displayNum")
                            } else {
                                // Only a successful registration marks the state reported (CallbackStub kind 1).
                                (args.awaitBinder() as AtmInterfaceProxy?)?.stmRegister(storecode, tagId, screenId, displayNum, CallbackStub(this, 1))
                            }
                        } else {
                            logW("stmRegister, no screenId")
                        }
                    } catch (th: Throwable) {
                        // Any failure, including one from awaitBinder, is only logged, and the
                        // state stays unreported.
                        logW("stmRegister error: ${th.message}")
                    }
                }
            }
        } else {
            val buildVersion = ConfigManager.buildVersion
            val defaultBuild = SystemProperties.get("persist.sys.screentype", "yum")
            // Unregistering uses the same yum build and screen type check as registering, and it
            // needs no store code.
            if (buildVersion == "yum" && defaultBuild == "yum") {
                try {
                    logV("stmUnRegister")
                    (args.awaitBinder() as AtmInterfaceProxy?)?.stmUnRegister(CallbackStub(this, 0))
                } catch (th: Throwable) {
                    logW("stmUnRegister error: ${th.message}")
                }
            }
        }
    }

    /** The stored state (read at init); a later updateBind compares against it. */
    private fun didReadState(stored: ReportState?, error: Throwable?) {
        // The error is printed, but a non-null stored state is still applied.
        error?.printStackTrace()
        // A null stored value leaves the in-memory state unchanged, for example the initial
        // unreported state.
        if (stored != null) {
            state = stored
        }
    }

    /**
     * On a yum build the screen type defaults to "yum": an unset persist.sys.screentype is set so
     * the setup wizard and the stm registration agree on it.
     */
    private fun fixSetupProp() {
        if (ConfigManager.buildVersion != "yum") return
        // Only an empty property is set, so an existing screen type is never overwritten.
        if (SystemProperties.get("persist.sys.screentype", "").isEmpty()) {
            logV("fixSetupProp: set screentype yum")
            SystemPropertiesModule.getInstance().setProperty("persist.sys.screentype", "yum")
        }
    }

    /** Java side of CallbackStub: a successful (un)registration. */
    @JvmStatic
    fun saveState(owner: YumStmManager) = owner.markReported()

    /** The build's env name, the text of assets/env_name.txt ("yum" on yum builds). */
    private object ConfigManager {
        // The asset is read once on first use; a missing asset gives "", which turns off every
        // yum-only path.
        val buildVersion: String by lazy { AppUtils.readAssetText("env_name.txt")?.trim() ?: "" }
    }
}
