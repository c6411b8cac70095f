/*
 * Runs one of three OnOffManager jobs chosen by initInt. Case 0 loads the saved on/off state from
 * the owner's store and posts it to the main scope for didInit, case 1 clears the owner's tasks,
 * and any other value powers off. Only case 0 returns something other than Unit, namely the posted
 * task.
 */
package app.onoff

import app.job.Arg5Task
import app.runtime.AppGlobals
import com.dorsazo.data.OnOffs
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

class OnOffTask(
    private val owner: OnOffManager,
    private val initInt: Int
) : () -> Any {
    override fun invoke(): Any {
        when (initInt) {
            0 -> {
                val store = owner.store
                val records: List<Record>? = try {
                    store.read("onoff_records", ListSerializer(Record.serializer()))
                } catch (e: SerializationException) {
                    store.putString("onoff_records", "")
                    ArrayList()
                }
                val nextOn = store.read("onoff_next_on", NextPowerOn.serializer())
                val runtime = store.read("onoff_runtime", RuntimeInfo.serializer())
                val onOffs = store.read("onoff_onoffs", ListSerializer(OnOffs.serializer()))
                val forceFallback = store.getString("onoff_force_fallback") == "true"
                val task = Arg5Task(owner::didInit, records, nextOn, runtime, onOffs, forceFallback)
                AppGlobals.getMainScope().post(task)
                return task
            }
            1 -> {
                owner.clearTasks()
                return Unit
            }
            else -> {
                owner.powerOff()
                return Unit
            }
        }
    }
}
