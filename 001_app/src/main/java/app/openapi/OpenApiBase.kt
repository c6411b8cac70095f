/*
 * Base for named open APIs that runs caller actions behind an access check. The caller is
 * identified as "pkg[uid/pid]" from the Binder calling identity. Each call is checked by
 * OpenApiAccess, and every outcome is logged through log. invokeWithCallback reports failures to a
 * result callback with code -1. invokeChecked instead returns a default value and runs the action
 * through CallRunnable on ValbeRenClient. Subclasses supply the binder and a service-created hook.
 */
package app.openapi

import adb.ValbeRenClient
import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.util.Log
import app.util4.Closer
import app.media.PackageNameCache
import app.pkg2.ServiceHolder
import app.util4.appendThree
import app.util4.appendThreeVoid
import com.dorsazo.server.ServerApp
import functions.BuilderAction
import kotlin.jvm.internal.Ref
import openbridge.ipc.ResultReceiver as BundleResultCallback
import openbridge.ipc.ResultStub as ResultCallback

abstract class OpenApiBase(val apiName: String) {
    val logger: ServiceHolder = OpenApiManager.logFile
    val accessManager: OpenApiAccess = OpenApiAccess.instance

    /**
     * Returns true only when the access check passes and the action completes without throwing.
     * Every denial or exception replies to the callback with a bundle holding code -1 and a
     * message.
     */
    fun invokeWithCallback(methodName: String, args: String, callback: ResultCallback, params: Map<String, String?>, action: BuilderAction): Boolean {
        val pid = Binder.getCallingPid()
        val uid = Binder.getCallingUid()
        // The !! below throws outside the try when no package name is known for the uid, so no
        // reply is sent in that case.
        val packageName = PackageNameCache.getPackageNameForUid(uid)
        val callerId = "$packageName[$uid/$pid]"
        val apiName = this.apiName
        val result = this.accessManager.checkAccess(apiName, methodName, packageName!!, params)
        if (!result.allowed) {
            val builder = StringBuilder()
            builder.append(apiName)
            builder.append(".")
            builder.append(methodName)
            builder.append("(")
            builder.append(args)
            // A denied call logs a line such as "debug.x(a) by p[1/2] not allowed: " followed by
            // the checker's message.
            builder.appendThreeVoid(") by ", callerId, " not allowed: ")
            val errMsg = result.message
            builder.append(errMsg)
            this.log(builder.toString(), null)
            val bundle = Closer.toBundle("code" to -1)
            (callback as BundleResultCallback).reply(bundle, errMsg)
            return false
        }
        return try {
            // The action receives this full call string, not the bare caller id that invokeChecked
            // passes.
            val canonical = "$apiName.$methodName($args) by $callerId"
            this.log("$canonical start...", null)
            // Any reply on success comes from the action itself. This method only reports
            // failures.
            action.invoke(canonical)
            true
        } catch (e: Throwable) {
            val builder3 = StringBuilder()
            builder3.append(apiName)
            builder3.append(".")
            builder3.append(methodName)
            builder3.append("(")
            builder3.append(args)
            val errorMessage = builder3.appendThree(") by ", callerId, " error").toString()
            this.log(errorMessage, e)
            val bundle2 = Closer.toBundle("code" to -1)
            val message = e.message
            (callback as BundleResultCallback).reply(bundle2, message)
            false
        }
    }

    // Runs the action through the shell client and returns its result, or defaultValue when denied or failing.
    fun invokeChecked(methodName: String, args: String, defaultValue: Any?, action: BuilderAction): Any? {
        val pid = Binder.getCallingPid()
        val uid = Binder.getCallingUid()
        val packageName = PackageNameCache.getPackageNameForUid(uid)
        val callerId = "$packageName[$uid/$pid]"
        val openApiName = this.apiName
        // This path always checks access with no parameters.
        val emptyParams: Map<String, String?> = emptyMap()
        val result = this.accessManager.checkAccess(openApiName, methodName, packageName!!, emptyParams)
        if (!result.allowed) {
            val builder = StringBuilder()
            builder.append(openApiName)
            builder.append(".")
            builder.append(methodName)
            builder.append("(")
            builder.append(args)
            builder.appendThreeVoid(") by ", callerId, " not allowed: ")
            val errMsg = result.message
            builder.append(errMsg)
            this.log(builder.toString(), null)
            return defaultValue
        }
        return try {
            // The reference starts at defaultValue and is read right after runWhenConnected
            // returns. The caller gets the action's result only if the runnable has already run by
            // then, and otherwise gets defaultValue.
            val rst = Ref.ObjectRef<Any?>()
            rst.element = defaultValue
            ValbeRenClient.runWhenConnected(CallRunnable(rst, action, callerId, this, methodName, args))
            rst.element
        } catch (e: Throwable) {
            val builder3 = StringBuilder()
            builder3.append(openApiName)
            builder3.append(".")
            builder3.append(methodName)
            builder3.append("(")
            builder3.append(args)
            // The builder, not a String, is passed to log here.
            val errorMessage = builder3.appendThree(") by ", callerId, " error")
            this.log(errorMessage, e)
            defaultValue
        }
    }

    abstract fun onServiceCreated(serviceContext: Context)

    abstract fun createBinder(): IBinder
    /**
     * Every message goes to the log file at level 3. When debugLogEnabled is on, it is also split
     * on newlines so each line becomes its own logcat entry.
     */
    fun log(message: String, exception: Throwable?) {
        logger.write(3, "OpenApi", message, exception)
        if (ServerApp.debugLogEnabled) {
            val lines = message.split('\n')
            var i = 0
            val n = lines.size
            while (i < n) {
                Log.d("OpenApi", lines[i])
                i++
            }
        }
    }
}
