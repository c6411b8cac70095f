/*
 * Maps an integer id to a value produced on demand. Depending on the id, invoke builds a new
 * object, returns a shared one, runs a one-off side effect, or answers a yes/no question. Ids with
 * no branch, such as 1 and 7, fall through to a new FallbackService. Branch 6 depends on branch 5
 * by calling a new ServiceFactory(5), so both reflection lookups run again on every call and
 * nothing is cached here.
 */
package app.bridge

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import app.core.WebViewCleaner as AppCleaner
import app.core.EthConfigRestorer as AppInstaller
import app.core.GrantPermissionModule as AppLauncher
import app.core.RecoveryHelper as AppMonitor
import app.core.PhoneManager as AppNotifier
import app.core.PkgVerifier as AppReceiver
import app.core.CoreServiceKeeper2 as AppRestarter
import app.core.TrustEnvManager as AppScheduler
import app.core.UsbImporter as AppTracker
import app.core.ShellVersionWaiter as AppUpgrader
import app.core.X86DisplayMonitor as AppWatchdog
import app.core.ScreenOnKeeper
import app.core.ThirdpartReportManager as ThirdpartReporter
import com.dorsazo.report.ReportService
import app.runtime.AppGlobals
import dorsazo.client.ClipBootToken as DataCache
import dorsazo.client.KeyValueStore as KvStore
import dorsazo.client.DorsazoServerClient as NetworkConnector
import ixvitro.PqCommand as FallbackService
import json.DiscriminatorMode
import app.json2.JsonCodec
import json.JsonCodecImpl
import json.JsonSettings
import logcat.LogCollector
import kotlinx.serialization.modules.EmptySerializersModule
import app.netcore.NetCore
import app.pkg2.Broadcaster
import app.pkg2.AppUtils as RuntimeInfo
import java.lang.reflect.Method

/** Creates the value selected by [id] when it is first needed. */
class ServiceFactory(@JvmField val id: Int) : () -> Any? {

    override fun invoke(): Any? {
        return when (id) {
            0 -> ReportService()
            2 -> NetCore.get()
            3 -> {
                // Side-effect branch: it returns Unit, so the caller gets a non-null value even
                // though nothing is built.
                Broadcaster.getInstance().sendNuclearBroadcast()
                Unit
            }
            // Unlike id 2, which hands back the instance from NetCore.get(), this creates a
            // separate NetCore each time.
            4 -> NetCore()
            // Hidden SQLiteDatabase API, looked up by reflection.
            5 -> try {
                val declaredMethod: Method = SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession")
                // getDeclaredMethod finds the method whatever its visibility, and setting
                // isAccessible lets later invoke calls reach it. Any failure, including the method
                // being absent on this platform build, turns into null.
                declaredMethod.isAccessible = true
                declaredMethod
            } catch (e: Throwable) {
                null
            }
            6 -> try {
                // Reuses branch 5 to get getThreadSession, then searches its return type for
                // beginTransaction(int, SQLiteTransactionListener, int, CancellationSignal). The
                // result is null if either lookup fails or the signature does not match exactly.
                val value = ServiceFactory(5)() as Method?
                val returnType = value?.returnType
                if (returnType != null) {
                    returnType.getDeclaredMethod(
                        "beginTransaction",
                        Int::class.javaPrimitiveType,
                        SQLiteTransactionListener::class.java,
                        Int::class.javaPrimitiveType,
                        CancellationSignal::class.java
                    )
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            }
            8 -> {
                // Killing the current pid ends this process, so the Unit below is normally never
                // returned.
                android.os.Process.killProcess(android.os.Process.myPid())
                Unit
            }
            9 -> AppLauncher()
            10 -> AppUpgrader()
            11 -> AppInstaller()
            12 -> AppWatchdog()
            13 -> AppReceiver()
            14 -> AppMonitor()
            15 -> ScreenOnKeeper()
            16 -> ThirdpartReporter()
            17 -> AppCleaner()
            18 -> AppRestarter()
            19 -> AppScheduler()
            20 -> AppNotifier()
            21 -> AppTracker()
            22 -> DataCache()
            23 -> NetworkConnector()
            // True only inside the server process.
            24 -> AppGlobals.processName == "com.dorsazo.server" &&
                RuntimeInfo.processName() == "com.dorsazo.server"
            25 -> KvStore()
            26 -> {
                val from = JsonCodec.DEFAULT
                val mode = from.config.discriminatorMode
                // The new codec copies the default codec's discriminator mode and serializers
                // module, with its three boolean flags all set to true.
                val settings = JsonSettings(true, true, true, mode)
                val module = from.module
                val codec = JsonCodecImpl(settings, module)
                if (module != EmptySerializersModule()) {
                    DiscriminatorMode.NONE
                }
                codec
            }
            27 -> LogCollector()
            // Constant answer with no checks, unlike id 24, which requires both process-name
            // sources to agree.
            28 -> true
            else -> FallbackService()
        }
    }
}
