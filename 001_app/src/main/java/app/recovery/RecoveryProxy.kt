package app.recovery

import android.os.IBinder
import android.os.Parcel
import app.recovery2.CollectFile
import app.recovery2.RecoveryInterface
import com.dorsazo.recovery.RecoveryRecord

/**
 * Client side of the recovery app's "com.dorsazo.recovery.IRecovery" binder: codes 1 listFiles (the records),
 * 2 packRecord, 3 collectFile. Objects travel presence-prefixed (1 then the object, or a lone 0),
 * lists as a count (-1 for null) followed by such items.
 */
class RecoveryProxy : RecoveryInterface {
    @JvmField var remote: IBinder? = null

    override fun asBinder(): IBinder? = remote

    private fun <T> call(code: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            write(data)
            remote!!.transact(code, data, reply, 0)
            reply.readException()
            return read(reply)
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    private fun readFile(reply: Parcel): CollectFile? =
        if (reply.readInt() != 0) CollectFile.CREATOR.createFromParcel(reply) else null

    /** The recovery records the recovery app keeps (RecoveryManager.getRecords). */
    override fun listFiles(): List<RecoveryRecord?>? = call(1, {}) { reply ->
        val n = reply.readInt()
        if (n < 0) null else List(n) { if (reply.readInt() != 0) RecoveryRecord.CREATOR.createFromParcel(reply) else null }
    }

    override fun packRecord(record: RecoveryRecord?): CollectFile? = call(2, { data ->
        if (record == null) {
            data.writeInt(0)
        } else {
            data.writeInt(1)
            record.writeToParcel(data, 0)
        }
    }) { readFile(it) }

    override fun collectFile(): CollectFile? = call(3, {}) { readFile(it) }

    companion object {
        const val DESCRIPTOR = "com.dorsazo.recovery.IRecovery"
    }
}
