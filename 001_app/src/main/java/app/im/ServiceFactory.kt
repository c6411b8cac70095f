package app.im

import android.os.Build
import android.os.Process
import app.console.PictureControl
import app.netcore2.NetCoreManager
import app.netcore2.NtpManager
import app.netcore2.WifiMacFetcher
import app.onoff.OnOffManager
import app.util4.Helpers
import monitor.BrightnessManager
import monitor.CodecBlockMonitor
import monitor.DiskMonitor
import monitor.MacChangeErrorModule
import monitor.MediaBlockMonitor
import monitor.MonochromeScreenChecker
import monitor.PackageDamageChecker
import monitor.SessionRecordSerializer
import monitor.ShowTopModelInit
import monitor.SystemManager
import monitor.TimedConfigSerializer
import monitor.UrgentManager
import monitor.WifiStateReceiver
import nfc.NfcModule
import javax.crypto.Cipher
import kotlinx.serialization.builtins.ListSerializer

class ServiceFactory(private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> ImManager()
            2 -> MonochromeScreenChecker()
            3 -> BrightnessManager()
            4 -> when (Build.MODEL) {
                "Dorsazo_T963" -> PictureControl(0)
                "Dorsazo_T982" -> PictureControl(1)
                else -> throw RuntimeException("Unknown model: ${Build.MODEL}")
            }
            5 -> ListSerializer(TimedConfigSerializer)
            6 -> MediaBlockMonitor()
            7 -> CodecBlockMonitor()
            8 -> DiskMonitor()
            9 -> MacChangeErrorModule()
            10 -> ShowTopModelInit()
            12 -> PackageDamageChecker()
            13 -> SystemManager()
            14 -> ListSerializer(SessionRecordSerializer)
            15 -> WifiStateReceiver()
            17 -> UrgentManager()
            18 -> NetCoreManager()
            19 -> Cipher.getInstance("DES/CBC/PKCS5Padding").also {
                it.init(Cipher.ENCRYPT_MODE, NetCoreManager.desKey, NetCoreManager.ivSpec)
            }
            20 -> Cipher.getInstance("DES/CBC/PKCS5Padding").also {
                it.init(Cipher.DECRYPT_MODE, NetCoreManager.desKey, NetCoreManager.ivSpec)
            }
            21 -> {
                if (Helpers.isLogEnabled()) {
                    Helpers.log("NetCoreManager", null, "setCurrentEnv restart server", null)
                }
                Process.killProcess(Process.myPid())
                Unit
            }
            23 -> NtpManager()
            24 -> WifiMacFetcher()
            25 -> Cipher.getInstance("DES/CBC/PKCS5Padding").also {
                it.init(Cipher.ENCRYPT_MODE, WifiMacFetcher.desKey, WifiMacFetcher.iv)
            }
            26 -> Cipher.getInstance("DES/CBC/PKCS5Padding").also {
                it.init(Cipher.DECRYPT_MODE, WifiMacFetcher.desKey, WifiMacFetcher.iv)
            }
            27 -> NfcModule()
            28 -> OnOffManager()
            // Kinds 1, 11, 16 and 22 named classes that exist nowhere and that nothing builds.
            else -> Unit
        }
    }
}
