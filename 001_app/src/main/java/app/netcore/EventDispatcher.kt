/*
 * Routes error states and change bitmasks to one of several owners, choosing the branch by `kind`
 * and casting `owner` to the type that branch expects. Kind 1, a NetCore, re-reads each flagged
 * value from its NetCoreImpl and updates its caches and persisted store. Only if something
 * actually differed does it forward the flags to the dispatchers in its `networkState`. Kind 2
 * relays a NetCoreImpl's events to that object's `listener`. Kinds 3 and other values broadcast to
 * remote callback lists, kind 4 refreshes a DispatchConfigStore token, and kind 0 drains an
 * ApiRetryHandler queue.
 */
package app.netcore

import app.binding.ParcelDecoder as Log
import android.os.RemoteException
import app.aidl.DorsazoClient
import app.data.FatalError
import app.dispatch.DispatchConfigStore
import app.dispatch.DispatchUtils
import app.dispatch.EnvToken
import app.net2.NetDeviceHelper
import app.netcore.ipc.NetCoreCallback
import app.netcore2.CallbackInfo
import app.netcore2.NetCoreService as NetCoreHost
import app.netcore2.NetCoreManager
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import com.dorsazo.server.MService
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * `kind` picks the branch in both methods, and each branch casts `owner` without checking, so a
 * mismatched pair throws ClassCastException on the first event. Kinds 0, 3 and 4 ignore errors.
 */
class EventDispatcher(val kind: Int, val owner: Any) {
    fun dispatchError(err: FatalError) {
        when (kind) {
            0 -> {}
            1 -> {
                val net = owner as NetCore
                // The compare-and-set runs under the NetCore monitor, so an error equal to the
                // stored state is dropped. `return` leaves the whole method, and listeners are
                // called after the lock is released.
                synchronized(net) {
                    if (net.state != err) {
                        net.state = err
                    } else {
                        return
                    }
                }
                // Every `networkState` element is cast to EventDispatcher, so an entry of any
                // other type throws and stops the rest of the fan-out.
                net.networkState.forEach {
                    val listener = it as EventDispatcher
                    listener.dispatchError(err)
                }
            }
            2 -> {
                val impl = owner as NetCoreImpl
                val listener = impl.listener
                // A null listener, as after NetCoreImpl.teardown, silently drops the error.
                listener?.dispatchError(err)
            }
            3 -> {}
            4 -> {}
            else -> {
                val holder = owner as NetCoreHost
                val callbacks = holder.callbacks
                // `beginBroadcast` must be paired with `finishBroadcast`, and items are only valid
                // between the two calls.
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        val callback = callbacks.getBroadcastItem(i) as NetCoreCallback
                        val clientId = callbacks.getBroadcastCookie(i) as CallbackInfo
                        // Only clients registered with apiVersion 1042 or higher get reportState;
                        // older ones are skipped. A RemoteException from one client is swallowed
                        // so the loop reaches the rest.
                        if (clientId.apiVersion >= 1042) {
                            callback.reportState(err)
                        }
                    } catch (e: RemoteException) {
                    }
                }
                callbacks.finishBroadcast()
            }
        }
    }
    
    /**
     * Bits as used below: 1 env, 2 lookup, 4 user, 8 token, 0x10 client, 0x20 time sync, 0x40
     * config, 0x80 delay, 0x100 root CA, 0x200 DNS list. Each branch tests only its own bits, so
     * for example 0x81 reaches kind 0's queue and also kind 1's env branch.
     */
    fun dispatchChange(flags: Int) {
        when (kind) {
            0 -> {
                if ((flags and 0x80) != 0) {
                    run {
                        val handler = owner as ApiRetryHandler
                        val pendingApis = handler.pendingApis
                        // The queue is snapshotted and cleared before running, so any runnable
                        // that re-enqueues itself lands in the emptied list and waits for the next
                        // 0x80 event.
                        val queue = pendingApis.toList()
                        pendingApis.clear()
                        queue.forEach { it.run() }
                    }
                }
            }
            1 -> {
                val core = owner as NetCore
                val netCoreImpl = core.mNetCoreImpl
                // Set only when a value really changed (or for bits 0x80 and 0x100); listeners are
                // notified only if it ends up true.
                var changed = false
                if ((flags and 1) != 0) {
                    val oldEnv = core.envCache.peek()
                    val newEnv = try {
                        // -2L is passed through to the cache await in NetCoreImpl. A null result
                        // makes it throw NetCoreException(3), which this catch turns into null, so
                        // that bit counts as unchanged.
                        netCoreImpl.getEnvInfo(-2L)
                    } catch (e: Throwable) {
                        null
                    }
                    // Lookup, client, user and token all depend on the env, so an env change
                    // invalidates their caches and removes their persisted keys plus
                    // "netcore_block". The branches run in this order, so flags 0x03 let the
                    // lookup branch below re-fill the lookup cache right after it was invalidated
                    // here.
                    if (newEnv != null && oldEnv != newEnv) {
                        core.envCache.set(newEnv)
                        core.lookupCache.invalidate()
                        core.clientCache.invalidate()
                        core.userCache.invalidate()
                        core.tokenCache.invalidate()
                        core.tokenStore.remove("netcore_lookup", "netcore_client",
                                "netcore_user", "netcore_token", "netcore_block")
                        core.tokenStore.put("netcore_env",
                                core.tokenStore.adapter(EnvInfo.serializer()), newEnv)
                        changed = true
                        val msg = "NetCore~ dataChanged, env changed: $newEnv"
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                    }
                }
                if ((flags and 2) != 0) {
                    val oldLookup = core.lookupCache.peek()
                    val newLookup = try {
                        netCoreImpl.getLookup(-2L)
                    } catch (e: Throwable) {
                        null
                    }
                    // Logged before the comparison, so the old/new pair appears even when nothing
                    // changed.
                    if (Log.isDebug())
                        Log.w("netcore", null,
                                "NetCore~ dataChanged, lookup: $oldLookup vs $newLookup",
                                null as Array<Any>?)
                    if (newLookup != null && oldLookup != newLookup) {
                        core.lookupCache.set(newLookup)
                        core.tokenStore.put("netcore_lookup",
                                core.tokenStore.adapter(Lookup.serializer()), newLookup)
                        changed = true
                        val msg = "NetCore~ dataChanged, lookup changed: $newLookup"
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                    }
                }
                if ((flags and 4) != 0) {
                    val oldUser = core.userCache.peek()
                    val newUser = try {
                        netCoreImpl.getUserInfo(-2L)
                    } catch (e: Throwable) {
                        null
                    }
                    // A new user only invalidates the token; env, lookup and client stay.
                    if (newUser != null && oldUser != newUser) {
                        core.userCache.set(newUser)
                        core.tokenCache.invalidate()
                        core.tokenStore.remove("netcore_token")
                        core.tokenStore.put("netcore_user",
                                core.tokenStore.adapter(UserInfo.serializer()), newUser)
                        changed = true
                        val msg = "NetCore~ dataChanged, user info changed: $newUser"
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                    }
                }
                if ((flags and 8) != 0) {
                    val oldToken = core.tokenCache.peek()
                    val newToken = try {
                        netCoreImpl.getToken(-2L)
                    } catch (e: Throwable) {
                        null
                    }
                    // A null token or one equal to the cached one changes nothing and touches no
                    // persisted key.
                    if (newToken != null && oldToken != newToken) {
                        core.tokenCache.set(newToken)
                        core.tokenStore.put("netcore_token",
                                core.tokenStore.adapter(Token.serializer()), newToken)
                        changed = true
                        val msg = "NetCore~ dataChanged, token changed: $newToken"
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                    }
                }
                if ((flags and 0x10) != 0) {
                    val oldClient = core.clientCache.peek()
                    val newClient = try {
                        netCoreImpl.getClientInfo(-2L)
                    } catch (e: Throwable) {
                        null
                    }
                    // A new client invalidates both the user and the token that were tied to it.
                    if (newClient != null && oldClient != newClient) {
                        core.clientCache.set(newClient)
                        core.userCache.invalidate()
                        core.tokenCache.invalidate()
                        core.tokenStore.remove("netcore_user", "netcore_token")
                        core.tokenStore.put("netcore_client",
                                core.tokenStore.adapter(ClientInfo.serializer()), newClient)
                        changed = true
                        val msg = "NetCore~ dataChanged, client info changed: $newClient"
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                    }
                }
                if ((flags and 0x20) != 0) {
                    val newSync = try {
                        netCoreImpl.getTimeSync(-2L)
                    } catch (e: Throwable) {
                        null
                    }
                    // There is no comparison with the old value: any non-null sync info replaces
                    // `nodeCache` and counts as a change.
                    if (newSync != null) {
                        val msg = "NetCore~ dataChanged, sync time info changed: $newSync"
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                        core.nodeCache.set(newSync)
                        changed = true
                    }
                }
                if ((flags and 0x40) != 0) {
                    val oldConfig = core.config
                    val newConfig = try {
                        netCoreImpl.getConfig()
                    } catch (e: Throwable) {
                        null
                    }
                    // Only a differing config triggers updateLogLevel, so level changes take
                    // effect on this path.
                    if (newConfig != null && oldConfig != newConfig) {
                        core.config = newConfig
                        changed = true
                        val msg = "NetCore~ dataChanged, config changed: $newConfig"
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                        core.updateLogLevel()
                    }
                }
                // Bit 0x80 always counts as a change. Threads waiting on the fallbackLookup lock
                // are woken, and notifyAll needs the monitor held, hence the synchronized block.
                if ((flags and 0x80) != 0) {
                    changed = true
                    if (Log.isDebug()) {
                        Log.w("netcore", null, "NetCore~ dataChanged, delay changed...", null as Array<Any>?)
                    }
                    val blockHandler = NetCore.fallbackLookup
                    synchronized(blockHandler.lock) {
                        (blockHandler.lock as Object).notifyAll()
                    }
                }
                if ((flags and 0x100) != 0) {
                    changed = true
                    // The message, including the getSettings(true) call, is built before the debug
                    // check, so it runs even when logging is off.
                    val msg = "NetCore~ dataChanged, root ca cert changed: ${core.getSettings(true).keys}..."
                    if (Log.isDebug()) {
                        Log.w("netcore", null, msg, null as Array<Any>?)
                    }
                    // Bit 0x100 counts as a change without comparing anything; the trust manager
                    // is rebuilt unconditionally.
                    core.sslConfig.refreshTrustManager()
                }
                if ((flags and 0x200) != 0) {
                    val dns = try {
                        netCoreImpl.listNodes(-2L)
                    } catch (e: Throwable) {
                        null
                    }
                    // Compared by equality with the spare cache; an equal list neither updates nor
                    // persists.
                    if (dns != null && dns != core.spareCache.peek()) {
                        core.spareCache.set(dns)
                        changed = true
                        val msg = "NetCore~ dataChanged, dns changed: $dns..."
                        if (Log.isDebug()) {
                            Log.w("netcore", null, msg, null as Array<Any>?)
                        }
                        // The list is persisted as a list of strings, so it can be read back with
                        // the same serializer.
                        core.tokenStore.put("netcore_dns_servers",
                            core.tokenStore.adapter(ListSerializer(String.serializer())),
                                dns)
                    }
                }
                // The original flags are forwarded, not only the bits that changed: with 0x03 and
                // only the lookup changed, listeners still receive 0x03.
                if (changed) {
                    core.networkState.forEach {
                        val listener = it as EventDispatcher
                        listener.dispatchChange(flags)
                    }
                }
            }
            2 -> {
                val impl = owner as NetCoreImpl
                // The listener is called before the resolvers are rebuilt, so during that call
                // `dnsServers` still holds the old list.
                impl.listener?.dispatchChange(flags)
                if ((flags and 0x200) != 0) {
                    // The whole list is replaced rather than edited. resolveDns compares its
                    // snapshot with this field and restarts with the new list when they differ.
                    impl.dnsServers = ArrayList(NetDeviceHelper.getSharedConfig().buildServers(impl.manager.dnsServers))
                }
            }
            3 -> {
                val binder = owner as MService
                val list = binder.callbacks
                val manager = binder.manager
                // Client (0x10) or user (4) changes broadcast onEvent, but only when both did and
                // apiKey are non-null and non-empty; otherwise nothing is sent.
                if ((flags and 0x10) != 0 || (flags and 4) != 0) {
                    val did = manager.getClientInfo()?.did
                    val apiKey = manager.userCache.await(0L)?.apiKey
                    if (did != null && did.isNotEmpty() && apiKey != null && apiKey.isNotEmpty()) {
                        val count = list.beginBroadcast()
                        for (i in 0 until count) {
                            try {
                                val item = list.getBroadcastItem(i) as DorsazoClient
                                item.onEvent(did, apiKey)
                            } catch (e: RemoteException) {
                            }
                        }
                        list.finishBroadcast()
                    }
                }
                if ((flags and 8) != 0) {
                    // await(0L) reads the current values. A missing token or user skips the
                    // broadcast entirely.
                    val token = manager.tokenCache.await(0L)
                    val userInfo = manager.userCache.await(0L)
                    if (token != null && userInfo != null) {
                        val authToken = token.authToken
                        val chatToken = token.chatToken
                        val userId = userInfo.userId.toString()
                        val count = list.beginBroadcast()
                        for (i in 0 until count) {
                            try {
                                val item = list.getBroadcastItem(i) as DorsazoClient
                                item.onNotify(authToken, chatToken, userId)
                            } catch (e: RemoteException) {
                            }
                        }
                        list.finishBroadcast()
                    }
                }
                if ((flags and 1) != 0 || (flags and 2) != 0) {
                    // An env (1) or lookup (2) change sends the bundle from collectNodeInfo; a
                    // null bundle means no broadcast.
                    val bundle = binder.collectNodeInfo()
                    if (bundle != null) {
                        val count = list.beginBroadcast()
                        for (i in 0 until count) {
                            try {
                                val item = list.getBroadcastItem(i) as DorsazoClient
                                item.onConfigChanged(bundle)
                            } catch (e: RemoteException) {
                            }
                        }
                        list.finishBroadcast()
                    }
                }
            }
            4 -> {
                if ((flags and 1) != 0 || (flags and 2) != 0) {
                    val lookup = NetCoreManager.getInstance().getLookup()
                    if (lookup != null) {
                        // The node hash of the current lookup is compared with the stored
                        // lookupToken. An equal hash does nothing, which keeps repeated events
                        // from forcing refreshes.
                        val token = DispatchUtils.nodeHash(lookup)
                        val store = owner as DispatchConfigStore
                        if (token != store.mEnvToken.lookupToken) {
                            // Only the lookup half of EnvToken is replaced; envToken is carried
                            // over. The new token is persisted before forceRefresh runs.
                            store.mEnvToken = EnvToken(store.mEnvToken.envToken, token)
                            store.configStore.put("dispatch_env_token",
                                    store.configStore.adapter(EnvToken.serializer()), store.mEnvToken)
                            if (Log.isDebug()) {
                                Log.w("DispatchManager", null, "lookup nodes changed, notify empty version " +
                                                "for force refresh", null as Array<Any>?)
                            }
                            store.forceRefresh("lookup-nodes-change")
                        }
                    }
                }
            }
            else -> {
                val holder = owner as NetCoreHost
                val callbacks = holder.callbacks
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        val callback = callbacks.getBroadcastItem(i) as NetCoreCallback
                        // Unlike dispatchError, every callback gets reportCode here, whatever its
                        // apiVersion.
                        callback.reportCode(flags)
                    } catch (e: RemoteException) {
                    }
                }
                callbacks.finishBroadcast()
            }
        }
    }
}
