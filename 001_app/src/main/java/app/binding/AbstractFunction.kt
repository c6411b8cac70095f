/*
 * Runs a task body so that only RuntimeExceptions escape unchanged, and turns the task into a
 * chained result task. Subclasses supply invokeBody, and the final execute is the path that runs
 * it. The chaining methods all pass a two-argument callback to wrap, which pairs this task with a
 * BoundFunction. The companion builds readable names for function references from a shared, cached
 * reflective field.
 */
package app.binding

import app.errors.OverreadException
import app.job.CancellableTask
import app.job.ResultTask
import java.lang.reflect.Field
import kotlin.jvm.internal.CallableReference

abstract class AbstractFunction : CancellableTask(), Function<Any?> {
    abstract fun invokeBody(): Any?

    final override fun execute() {
        // Any Throwable that is not a RuntimeException, including checked exceptions and Errors,
        // is rethrown wrapped in OverreadException.
        try {
            invokeBody()
        } catch (e: RuntimeException) {
            throw e
        } catch (e: Throwable) {
            throw OverreadException(e)
        }
    }

    fun wrap(function: Function2<*, *, *>): ResultTask {
        // Both argument slots start null, and type 1 makes bind overwrite them and invokeBody call
        // the callback with them.
        return ResultTask(this, BoundFunction(function, null, null, 1))
    }

    // Callers name the same chaining step in several ways; each gives the result and error to
    // the two-argument callback on the posting thread's loop.
    fun then(function: Function2<*, *, *>): ResultTask = wrap(function)

    fun whenDone(function: Function2<*, *, *>): ResultTask = wrap(function)

    fun onResult(function: Function2<*, *, *>): ResultTask = wrap(function)

    fun withCallback(function: Function2<*, *, *>): ResultTask = wrap(function)

    companion object {
        @JvmField
        var ownerField: Field? = null

        fun describe(f: Function<*>?): String {
            if (f == null) {
                return "null"
            }
            if (f is CallableReference) {
                // The reflective "owner" field is looked up once and cached
                val field = synchronized(AbstractFunction::class.java) {
                    var cached = ownerField
                    if (cached == null) {
                        cached = try {
                            val declared = CallableReference::class.java.getDeclaredField("owner")
                            ownerField = declared
                            declared.isAccessible = true
                            ownerField
                        } catch (e: Throwable) {
                            null
                        }
                    }
                    cached
                }
                if (field == null) {
                    return f.toString()
                }
                try {
                    // For a reference to method run on class Worker, this gives "Worker.run".
                    return (field[f] as Class<*>).simpleName + "." + f.name
                } catch (e: Throwable) {
                    return f.toString()
                }
            }
            return f.toString()
        }
    }
}
