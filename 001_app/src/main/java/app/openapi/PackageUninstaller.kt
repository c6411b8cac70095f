/*
 * Uninstalls a package for userId unless it is protected, answering the callback directly on
 * refusal and leaving the delete result to DeleteCallback's stub. The invoke argument is only used
 * as the prefix of log lines.
 */
package app.openapi

import android.content.pm.PackageManager

import adb.HomeResolver
import app.pkg3.PkgManager
import app.util4.Closer
import openbridge.ipc.ResultReceiver
import openbridge.ipc.ResultStub

class PackageUninstaller(private val packageName: String, private val logger: ServiceApi, private val callback: ResultStub, private val userId: Int) : (String) -> Any {
    override fun invoke(it: String): Any {
        val whitelisted = packageName in PkgManager.WHITELIST_PACKAGES
        // Whitelisted packages and those with the fixed prefix are refused with code -1 before any
        // lookup.
        if (whitelisted || packageName.startsWith("com.dorsazo.")) {
            logger.log(it + ": core app not allow to uninstall!", null as Throwable?)
            (callback as ResultReceiver).reply(Closer.bundleOf(Pair("code", -1)), "core app not allow to uninstall")
        } else {
            val resolver = HomeResolver.getInstance()
            try {
                // A null result is turned into NameNotFoundException, so both not-found cases
                // share one reply with code -1 and return before deletePackage.
                val packageInfo = resolver.getPackageInfo(0L, packageName)
                if (packageInfo == null) {
                    throw PackageManager.NameNotFoundException()
                } else {
                    logger.log(it + ": " + packageInfo, null as Throwable?)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                logger.log(it + ": package not found!", null as Throwable?)
                (callback as ResultReceiver).reply(Closer.bundleOf(Pair("code", -1)), "Package not found!")
                return Unit
            }
            resolver.deletePackage(packageName, DeleteCallback(logger, it, callback).stub, 0, userId)
        }
        return Unit
    }
}
