/*
 * Producer that loads the string under a key (kind 0) or removes several keys (any other kind)
 * from KeyValueStore, stores the store's return value in result and opens done for the waiting
 * thread.
 */
package dorsazo.client

import android.os.ConditionVariable
import functions.Producer
import java.io.Serializable
import kotlin.jvm.internal.Ref

class ValueTask(val result: Ref.ObjectRef<Any?>, val store: KeyValueStore, val done: ConditionVariable, val arg: Serializable, val kind: Int): Producer {
    override fun invoke(): Any {
        when(kind) {
            0 -> {
                result.element = store.loadString(arg as String);
                done.open()
            }
            else -> {
                // For removal, arg must be an Array<String>, which is spread into the vararg call.
                result.element = store.removeKeys(*(arg as Array<String>));
                done.open()
            }
        }
        return Unit
    }
}
