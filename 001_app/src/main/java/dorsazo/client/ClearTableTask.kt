/*
 * Producer that empties KvTable through the store's writable database, puts delete's return value
 * in result, then opens done so a thread blocked on it can read result.
 */
package dorsazo.client

import android.os.ConditionVariable
import functions.Producer
import kotlin.jvm.internal.Ref

class ClearTableTask(val result: Ref.ObjectRef<Any?>, val store: KeyValueStore, val done: ConditionVariable): Producer {
    override fun invoke(): Any {
        result.element = store.dbHelper().writableDatabase.delete("KvTable", null, null);
        done.open()
        return Unit
    }
}
