/*
 * Runs a BuilderAction with the caller id, keeps its result in a shared reference, and logs the
 * call line with that result.
 */
package app.openapi

import app.util4.appendFour
import functions.BuilderAction
import kotlin.jvm.internal.Ref
import task.ColorTempTable

class CallRunnable(val result: Ref.ObjectRef<Any?>, val action: BuilderAction, val caller: String, val api: OpenApiBase, val methodName: String, val argsText: String): Runnable {
    override fun run() {
        val rst = this.action.invoke(this.caller)
        // The reference is how invokeChecked reads the value after runWhenConnected returns.
        this.result.element = rst
        // For api "debug", method "x", args "a" and caller "p[1/2]", this logs "debug.x(a) by
        // p[1/2] rst: " followed by the result.
        val debugInfo = ColorTempTable.newBuilder(this.api.apiName, ".")
        debugInfo.append(this.methodName)
        debugInfo.append("(")
        debugInfo.appendFour(this.argsText, ") by ", this.caller, " rst: ")
        debugInfo.append(rst)
        api.log(debugInfo.toString(), null)
    }
}
