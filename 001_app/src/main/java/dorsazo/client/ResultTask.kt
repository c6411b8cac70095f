/*
 * Producer run against KeyValueStore that either loads a value under a key (kind 0) or saves an
 * OssStsToken under "alioss_token" (kind 1) with the given PayloadSerializer. The store's return
 * value goes into result before done is opened for the waiting thread.
 */
package dorsazo.client

import android.os.ConditionVariable
import com.dorsazo.server.report.OssStsToken
import functions.Producer
import kotlin.jvm.internal.Ref

class ResultTask private constructor(
        val kind: Int,
        val result: Ref.ObjectRef<Any?>,
        val store: KeyValueStore,
        val done: ConditionVariable,
        val serializer: PayloadSerializer,
        val arg: Any?): Producer {

    /**
     * The two constructors differ in parameter types and order, and the one chosen fixes kind.
     */
    constructor(result: Ref.ObjectRef<Any?>, store: KeyValueStore, done: ConditionVariable, serializer: PayloadSerializer, token: OssStsToken): this(1, result, store, done, serializer, token);
    constructor(result: Ref.ObjectRef<Any?>, store: KeyValueStore, done: ConditionVariable, key: String, serializer: PayloadSerializer): this(0, result, store, done, serializer, key);

    override fun invoke(): Any {
        when(kind) {
            0 ->   {
                result.element = store.loadValue(arg as String, serializer);
                done.open()}
            else ->   {
                // The key is fixed, so kind 1 only ever writes this one entry.
                result.element = store.saveValue("alioss_token", serializer, arg as OssStsToken);
                done.open()}
        }
        return Unit
    }
}
