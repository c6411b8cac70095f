package app.openapi

import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Log

import adb.HomeResolver
import app.core.ServerState
import app.runtime.AppGlobals
import ipc.PackageManagerProxy
import monitor.InstallObserver
import openbridge.ipc.ResultStub

class AppInstaller(private val installInfo: ApkLiteInfo, private val apkDescriptor: ParcelFileDescriptor, private val userId: Int, private val logger: ServiceApi, private val callback: ResultStub) : (String) -> Any {
    override fun invoke(it: String): Any {
        val targetUser = userId
        val apkInfo = installInfo
        // Check if versionName is null, fallback to versionCode
        val versionString: String? = apkInfo.versionName ?: apkInfo.versionCode?.toString() ?: "unknown"
        val packageName = apkInfo.packageName
        Log.d("SystemHost", "Installing: $packageName v$versionString")

        // Resolve HomeResolver
        val resolver = HomeResolver.getInstance()

        // Create InstallObserver with the logger, apkDescriptor, and callback
        val installObserver = InstallObserver(logger, apkDescriptor, callback)

        // Track the installation progress
        ServerState.getTracker().track(packageName)
        val callerPackage = AppGlobals.getPackageName()

        // Perform the installation via the module's binder (i.e., via the proxy)
        val binder = resolver.binder as PackageManagerProxy?
        if (binder != null) {
            try {
                // Link the observer back to its owner before handing it to the service
                val observer = installObserver.observer
                // owner is set before the observer is handed to the service, so it is already in
                // place for any callback.
                synchronized(observer) {
                    observer.observer = installObserver
                }
                // On RemoteException the observer is detached and nothing is sent to callback from
                // here.
                binder.installFromDescriptor(apkDescriptor, installObserver.observer, targetUser, callerPackage)
            } catch (e: RemoteException) {
                // Handle the exception silently, essentially detaching the observer
                installObserver.observer.detach()
            }
        }
        // Returns at once. The install result reaches callback through InstallObserver.
        return Unit
    }
}
