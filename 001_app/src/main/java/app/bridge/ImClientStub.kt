package app.bridge

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.aidl.ImClient as IImClient
import app.binding.PairArgTask
import app.job.FunctionArgTask
import app.net2.NetDeviceHelper

class ImClientStub(val owner: OldImImpl) : Binder(), IImClient {

    init {
        this.attachInterface(this, "com.dorsazo.server.aidl.IImClient")
    }

    override fun asBinder(): IBinder {
        return this
    }

    override fun onMessageReceived(sender: String?, content: String?) {
        val loop = owner.mMainLoop
        val callback = BiCallbackAdapter(
            2,
            owner,
            OldImImpl::class.java,
            "onNewMsg",
            "onNewMsg(Ljava/lang/String;Ljava/lang/String;)V",
            0,
            1
        )
        // A message with a null sender or content is dropped and never posted.
        if (sender == null || content == null) {
            return
        }
        loop.post(PairArgTask(callback, sender, content, 1))
    }

    override fun onStatusChanged(stateName: String?, stateDetail: String?) {
        val loop = owner.mMainLoop
        val callback = ImCallbackAdapter(1, owner, OldImImpl::class.java, "onImStatusChange", "onImStatusChange(I)V", 0, 3)
        if (stateDetail == null) {
            return
        }
        // Only stateDetail is mapped to a code. stateName is not used.
        val code = NetDeviceHelper.stateToCode(stateDetail)
        loop.post(FunctionArgTask(callback, code))
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // The interface token is enforced only for call transactions. It is read before the
        // arguments, so it has to come first in the parcel.
        if (code in IBinder.FIRST_CALL_TRANSACTION..IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.dorsazo.server.aidl.IImClient")
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply!!.writeString("com.dorsazo.server.aidl.IImClient")
            return true
        }
        // Each call reads two strings in order: name then detail, or sender then content. Codes
        // other than 1 and 2 go to the default Binder handling.
        when (code) {
            1 -> onStatusChanged(data.readString(), data.readString())
            2 -> onMessageReceived(data.readString(), data.readString())
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }
}
