/*
 * Decodes incoming Binder transactions for the netcore module interface and dispatches each
 * numeric code to an abstract NetCoreModule method that a subclass supplies. Arguments are read
 * from data in the order the caller wrote them. Results go into reply after writeNoException:
 * parcelables through Closer with flag 1, lists as string lists and booleans as ints. Codes 20 and
 * 21 run their own logic here instead of calling an interface method, and they cast this to
 * NetCoreBinder to reach its service manager, so only a NetCoreBinder can serve them. Unknown
 * codes fall through to Binder's default handling.
 */
package app.netcore.ipc

import app.aidl.Closer
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.core.MaintenanceTask
import services.ServiceTask as EnvAction
import app.im.ServiceFactory
import app.job.FunctionTask
import app.runtime.AppGlobals
import app.binding.ParcelDecoder as Logger
import app.netcore2.NetCoreBinder
import app.work.Background
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo

abstract class NetCoreModuleStub : Binder(), NetCoreModule {
  final override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    // A null reply throws a NullPointerException here, so every code needs a reply parcel,
    // including the codes that write nothing back.
    reply!!
    val descriptor = "com.dorsazo.module.netcore.INetCoreModule"
    // Only codes in 1..16_777_215, the range of user transaction codes, are checked against the
    // interface token. INTERFACE_TRANSACTION lies outside that range, so it is answered below
    // without a token.
    if (code in 1..16_777_215) data.enforceInterface(descriptor)
    if (code == IBinder.INTERFACE_TRANSACTION) {
      reply.writeString(descriptor)
      return true
    }
    when (code) {
      1 -> {
        val value = getEnvInfo()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      2 -> {
        val value = getLookup()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      3 -> {
        val value = getClientInfo()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      4 -> {
        val value = getUserInfo()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      5 -> {
        val value = getToken()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      6 -> {
        val value = getTimeSync()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      7 -> {
        val value = getAddresses()
        reply.writeNoException()
        @Suppress("UNCHECKED_CAST")
        reply.writeStringList(value as List<String>?)
        return true
      }
      8 -> {
        val value = getConfig()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      9 -> {
        val arg0 = data.readString()
        val value = getDnsInfo(arg0)
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      10 -> {
        val arg0 = Closer.readParcelable(data, DnsInfo.CREATOR)
        setDns(arg0)
        return true
      }
      11 -> {
        val arg0 = data.readStrongBinder()
        // A null binder gives a null callback. A binder living in this process is used directly as
        // a NetCoreCallback, and any other binder is wrapped in a proxy that forwards to it.
        val callback = when {
          arg0 == null -> null
          else -> {
            val ref = arg0.queryLocalInterface("com.dorsazo.module.netcore.INetCoreCallback")
            if (ref != null && ref is NetCoreCallback) ref else NetCoreCallbackProxy().also { it.remote = arg0 }
          }
        }
        val arg1 = data.readInt()
        registerCallback(callback, arg1)
        reply.writeNoException()
        return true
      }
      12 -> {
        restart()
        return true
      }
      13 -> {
        val arg0 = data.readString()
        val arg1 = data.readInt()
        val arg2 = data.readInt()
        val arg3 = data.readInt()
        val arg4 = data.readInt()
        val arg5 = data.readString()
        configureInterface(arg0, arg1, arg2, arg3, arg4, arg5)
        return true
      }
      14 -> {
        val arg0 = data.readString()
        val value = isReachable(arg0)
        reply.writeNoException()
        // The boolean is sent as an int, 1 for true and 0 for false, so the caller must read an
        // int.
        reply.writeInt(if (value) 1 else 0)
        return true
      }
      15 -> {
        val value = getState()
        reply.writeNoException()
        Closer.writeParcelable(reply, value, 1)
        return true
      }
      16 -> {
        val arg0 = data.readString()
        val value = isBlocked(arg0)
        reply.writeNoException()
        reply.writeInt(if (value) 1 else 0)
        return true
      }
      17 -> {
        val value = getInterfaces()
        reply.writeNoException()
        @Suppress("UNCHECKED_CAST")
        reply.writeStringList(value as List<String>?)
        return true
      }
      18 -> {
        val arg0 = data.readString()
        val value = fetchBytes(arg0)
        reply.writeNoException()
        reply.writeByteArray(value)
        return true
      }
      19 -> {
        reply.writeNoException()
        // Answers 0 without consulting any subclass method.
        reply.writeInt(0)
        return true
      }
      20 -> {
        val arg0 = data.readString()
        // A null or empty id is ignored and is still answered with success.
        if (arg0 != null && arg0.length != 0) {
          val manager = (this as NetCoreBinder).service.manager
          val did = manager.didCache
          val current = did.peek() as String?
          if (current != null && current != arg0) {
            throw RemoteException("Can't set new did: $arg0 vs $current")
          }
          if (manager.isPrivileged()) {
            throw RemoteException("Can't set did on dorsazo device")
          }
          for (ch in arg0) {
            if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_') {
              throw RemoteException("Did can only be letters, numbers, '-' and '_'.")
            }
          }
          val length = arg0.length
          // Accepts lengths 8 through 50. A 7-character id throws, and a 50-character id passes.
          if (8 > length || length >= 51) {
            throw RemoteException("Did length must in 8..50")
          }
          // The cache and storage are written only after every check above has passed, so a
          // rejected id leaves both unchanged.
          did.set(arg0)
          manager.storage.putString("netcore_non_mac_did", arg0)
        }
        reply.writeNoException()
        return true
      }
      21 -> {
        val arg0 = data.readString()
        var changed = 0
        if (arg0 != null && arg0.length != 0) {
          val manager = (this as NetCoreBinder).service.manager
          // Reads the cached environment list with a zero wait. If there is no list, or no entry
          // whose nameEn equals the argument, changed stays 0.
          val info = manager.envCache.await(0L) as EnvInfo?
          if (info != null) {
            val env = info.envList.firstOrNull { it.nameEn == arg0 }
            if (env != null) {
              val currentEnv = manager.currentEnv()
              if (currentEnv != env) {
                val message = "try to change env: ${currentEnv.nameEn} -> ${env.nameEn}..."
                if (Logger.isDebug()) {
                  Logger.debug("NetCoreManager", null, message, null)
                }
                // The switch itself is handed to Background.execute with mode 2. Storage is
                // cleared right after that hand-off, and only then is the follow-up task posted.
                Background.execute(Runnable { EnvAction(arg0, 2).execute() })
                manager.storage.clear()
                // Runs the follow-up task on the main loop shortly after the switch
                AppGlobals.mainLoop().postDelayed(FunctionTask(ServiceFactory(21)), 50L)
              }
              // changed becomes 1 whenever the name matches a known environment, even when that
              // environment is already current and nothing is switched.
              changed = 1
            }
          }
        }
        reply.writeNoException()
        reply.writeInt(changed)
        return true
      }
      else -> {
        // Every other code, including the ones Binder itself handles, goes to the Binder default.
        return super.onTransact(code, data, reply, flags)
      }
    }
  }

  final override fun asBinder(): IBinder {
    return this
  }

  companion object {
    const val NO_ERROR = 0
  }
}
