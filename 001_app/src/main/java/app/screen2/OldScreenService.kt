/*
 * Connects to a screen service in another package and turns its JSON screen description into a
 * ScreenInfo for the listener. When the binder arrives, asInterface2 wraps it and registers
 * serviceCallback. onStateChanged(3) then posts fetchScreenInfo to the API scope, and
 * reportScreenInfo fetches the raw text, parses it and posts listener.onChanged to the scheduler.
 * parseScreenInfo also reads that package's environment asset and briefly binds to its MService to
 * obtain a base id, and the environment node matching that id names the result.
 */
package app.screen2

import android.content.Intent
import android.content.pm.PackageManager
import android.os.ConditionVariable
import android.os.IBinder
import android.os.IInterface
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import app.aidl.ScreenService2
import app.aidl.ScreenServiceProxy
import app.binding.BoundFunction
import app.binding.ParcelDecoder as Logs
import app.job.FunctionTask
import app.recovery.RecoveryConnection
import app.runtime.AppGlobals
import app.pkg2.ServiceConnector
import com.dorsazo.data.ScreenInfo
import dorsazo.client.DorsazoServerClient
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * Connector to the legacy ScreenService in com.dorsazo.server, matched against the server
 * signature.
 */
class OldScreenService : ServiceConnector("com.dorsazo.server", "com.dorsazo.screen.ScreenService", "screen", "OldScreenImpl", DorsazoServerClient.serverSignature), ScreenImpl {
    override var listener: ScreenListener? = null

    @Throws(RemoteException::class)
    override fun asInterface2(binder: IBinder?): IInterface? {
        // A binder in the same process is cast directly; otherwise it is wrapped in a proxy that
        // holds the binder.
        var service: ScreenService2? = if (binder == null) { null
        } else {
            var local = binder.queryLocalInterface("com.dorsazo.server.aidl.IScreenService") as? ScreenService2
                    ?: ScreenServiceProxy().also { it.binder = binder }
            local
        }
        // The callback is registered each time a binder is converted, so each new connection
        // receives it.
        service!!.registerClient(serviceCallback)
        return service
    }

    override fun onDisconnected() {  }

    companion object {

        @JvmStatic
        fun reportScreenInfo(d : OldScreenService){
            try {
                // The method returns quietly when the service gives no screen text or when no
                // listener is set.
                var screenInfoTexts = (d.awaitBinder() as ScreenService2?)?.screenInfo ?: return
                var screenInfo = parseScreenInfo(screenInfoTexts)
                var l = d.listener ?: return
                d.scheduler.post(BoundFunction(l::onChanged, screenInfo, screenInfoTexts, 1))
            } catch (e: Throwable) {
                // Any failure, including a parse exception, is only printed, and the listener is
                // not told.
                e.printStackTrace()
            }
        }


        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class, IOException::class, JSONException::class)
        fun parseScreenInfo(text: String): ScreenInfo {
            // The payload must have a non-empty data array whose first element is an object; each
            // missing part throws IllegalArgumentException with its own message.
            var data = JSONObject(text).optJSONArray("data") ?: throw IllegalArgumentException("No 'data' key!")
            if (data.length() == 0) throw IllegalArgumentException("'data' array empty!")
            var screen = data.optJSONObject(0) ?: throw IllegalArgumentException("'data[0]' not a json object!")
            var display =  screen.optJSONObject("display")
            // Without a display object, rotation stays 1 and physical rotation stays false.
            var rotation = 1
            var isPhysicalXinY = false
            if (display != null) {
                var isV = "vertical" == display.optString("v_or_h");
                var isReverse = display.optInt("reverse_rotate") == 1;
                // Traced: vertical and reverse gives 4, vertical alone gives 2, horizontal and
                // reverse gives 3, and horizontal alone gives 1.
                rotation =  if (isV) { if (isReverse) 4 else 2 } else { if (isReverse) 3 else 1 }
                isPhysicalXinY = display.optInt("physical_rotate") == 1
            }
            // Without owner_shop, the shop id is 0 and the name is empty.
            var shopId = 0L
            var shopName = ""
            var owner = screen.optJSONObject("owner_shop")
            if (owner != null) {
                shopId = owner.optLong("shop_id")
                shopName = owner.optString("shop_name")
            }

            // This throws NameNotFoundException if the server package is not installed.
            var ctx = "com.dorsazo.server".let {  AppGlobals.getAppContext().createPackageContext(it, 0)  }
            var assets = ctx.assets ?: throw IllegalStateException("Can't get server asset")
            var asslist = assets.list("") ?: throw IllegalStateException("Can't list server asset")
            // An asset list without environment is rejected as the old netcore implementation.
            if ("environment" !in asslist)  {
                throw IllegalStateException("old netcore impl - environment not found!")
            }
            // Lines starting with "//" are skipped, anything after '#' is dropped
            var env = StringBuilder().let { sb ->
                var br: BufferedReader? = null
                try {
                    br = BufferedReader(InputStreamReader(assets.open("environment")))
                    while (true) {

                        var line = br.readLine() ?: break
                        if (line.trim().startsWith("//")) continue
                        var s = line.indexOf('#')
                        if (s != -1) {
                            line = line.substring(0, s)
                        }
                        // Kept lines are joined with no separator, so a line like "a": 1, # x
                        // contributes only "a": 1, and the joined text must still parse as JSON.
                        sb.append(line)
                    }
                } finally {
                    Logs.closeQuietly(br)
                }
                sb.toString()
            }

            val envi = JSONObject(env).optJSONArray("nodes")
            var context = AppGlobals.getAppContext()
            var baseId: String? = null
            run {
                val intent = Intent().apply {
                    "com.dorsazo.server".let {
                        setClassName(it, "com.dorsazo.server.MService")
                    }
                }
                val r = Ref.ObjectRef<Any?>()
                val cv = ConditionVariable()
                // The variable is closed so that block waits until the connection opens it or the
                // timeout expires.
                cv.close()
                var connection = RecoveryConnection(r, cv)
                if (context.bindService(intent, connection, 0)) {
                    // This waits at most 10 seconds, then unbinds whatever the outcome.
                    cv.block(10000)
                    context.unbindService(connection)
                    // baseId is whatever r.element holds after the wait, so it stays null if the
                    // bind failed or nothing was stored in time.
                    baseId = r.element as String?
                }
            }
            for (i in 0 until envi.length()) {
                val env = envi.optJSONObject(i)
                // optString never returns null, so a null baseId matches no node and the loop ends
                // in the throw below.
                if (env == null || env.optString("name_en") != baseId) continue
                // The name combines the base id with the hash of the node's base_url array text,
                // for example id plus "-" plus that hash.
                val name = baseId + "-" + env.optJSONArray("base_url").toString().hashCode()

                return ScreenInfo(
                        name ,
                        screen.optString("last_version"),
                        screen.optLong("screen_id"),
                        screen.optString("screen_key"),
                        screen.optString("screen_name"),
                        screen.optString("screen_label"),
                        screen.optString("device_did"),
                        screen.optLong("device_uid"),
                        rotation,
                        isPhysicalXinY,
                        shopId,
                        shopName,
                        screen.optString("status") == "bind",
                        screen.optLong("bind_user_id"),
                        screen.optString("sg_status") == "joined" ,
                        screen.optString("play_status") == "start"
                        )
            }
            // This is reached when no environment node matches the base id.
            throw IllegalArgumentException("Can't fetch env info!")
        }
    }


    override fun prepare() {
    }

    fun fetchScreenInfo() {
        reportScreenInfo(this)
    }

    /**
     * This single callback instance is registered on every connection by asInterface2.
     */
    @JvmField
    val serviceCallback = OldScreenCallback(this)

    /**
     * Only state 3 triggers a fetch, and the fetch runs on the API scope, not on the caller's
     * thread.
     */
    override fun onStateChanged(i: Int) {
        if (i == 3) {
            AppGlobals.getApiScope().post(FunctionTask(::fetchScreenInfo))
        }
    }

    /**
     * This connector serves no files, so it always returns null.
     */
    override fun openFile(url: String): ParcelFileDescriptor? {
        return null
    }

    /**
     * The listener is cleared before unregistering, so the reporting path finds no listener and
     * posts nothing.
     */
    override fun teardown() {
        listener = null
        unregister()
    }

}
