package app.im

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import base.Function2Task
import app.binding.ParcelDecoder
import com.dorsazo.data.LoginInfo
import com.dorsazo.server.app.DorsazoServer
import com.umeng.analytics.MobclickAgent
import sorting.ActionBuilder
import device.DeviceManager
import app.netcore2.WifiMacFetcher
import job.BaseService
import job.Function1Task
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.job.MessageLoop
import listener.ImMessageListener
import listener.ImStateListener
import app.netcore.NetCore
import netcore.NetCoreException
import org.jivesoftware.smack.MyXmppConnection
import org.json.JSONObject
import app.core.WakeLockHolder
import app.downloader.tasks.TaskInfo
import app.runtime.AppGlobals
import app.runtime.BaseModule
import state.ImStates
import dorsazo.client.KeyValueStore
import app.pkg2.AppUtils
import app.pkg2.Broadcaster
import app.pkg2.ListenerList
import app.pkg2.NetworkRetryHandler
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class ImManager : BaseModule() {

    companion object {
        private const val TAG = "im"

        val ENV_TOKENS = arrayOf(
            "public-box",
            "sandbox",
            "sandbox-sec",
        )

        val instance: ImManager by lazy { ImManager() }

        /**
         * Gives 60 s for the two customer-a environments, 120 s for any customer-b one, and 300 s
         * otherwise.
         */
        fun computePingInterval(): Long {
            val nameEn = ParcelDecoder.deviceManager().getEnv().nameEn
            return when {
                nameEn == "customer-a" || nameEn == "customer-a-gray" -> {
                    60_000L
                }
                nameEn.startsWith("customer-b") -> {
                    2 * 60_000L
                }
                else -> {
                    5 * 60_000L
                }
            }
        }

        fun parseControlJson(msg: String): JSONObject? {
            if (msg.startsWith("[@ds_control@][[##json##:") && msg.endsWith("]]")) {
                val body = msg.substring(25, msg.length - 2)
                try {
                    return JSONObject(body)
                } catch (e: Throwable) {
                }
            }
            return null
        }
    }

    private val storage: KeyValueStore = ActionBuilder.keyValueStore()
    private val network: Broadcaster = Broadcaster.get()
    val appHandler: MessageLoop = AppGlobals.getMainScope()
    private val handler: MessageLoop = MessageLoop.create("im")
    /**
     * Identity token for the current connection attempt. Each relogin or reconnect replaces it,
     * and callbacks carrying an older token are ignored, so work from a superseded connection
     * cannot change state.
     */
    private var token = Any()
    private var state = 1
    private val msgListeners = ListenerList()
    private val stateListeners = ListenerList()
    private val retryQueue = NetworkRetryHandler()
    private val history = ImCommand()
    private var pingInterval = 300_000L
    private val retryCallback = TaskInfo(this, retryQueue)
    private var pingTask: BaseService? = null
    private var loginTask: BaseService? = null
    private var connection: MyXmppConnection? = null
    private var activeServer: LoginInfo.Server? = null
    private var serverIndex = 0
    private var loginInfo: LoginInfo? = null
    lateinit var mEnvToken: String

    init {
        DeviceManager.keys.addAll(arrayOf("im_login_info"))
    }

    /**
     * A result equal to the current info is ignored. New info is saved before the state changes to
     * 3 and the relogin starts.
     */
    fun onLoginInfo(info: LoginInfo?, e: NetCoreException?) {
        val s = "ImManager~ didGotLoginInfo, info:$info, e:$e"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(TAG, null, s, null)
        }
        if (e != null) {
            e.printStackTrace()
            return
        }
        if (info == loginInfo) {
            return
        }
        val s1 = "ImManager~ didGotLoginInfo login info changed: $loginInfo -> $info"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logInfo(TAG, null, s1, null)
        }
        val newInfo = info!!
        storage.put("im_login_info", storage.adapter(LoginInfo.serializer()), newInfo)
        setState(3)
        loginInfo = newInfo
        relogin(newInfo)
    }

    private fun reportState(token: Any, state: Int) {
        if (token === this.token) {
            setState(state)
        }
    }

    /**
     * Runs on the im loop. Tries each server once, starting at serverIndex and wrapping, so with 3
     * servers and serverIndex 2 the order is 2, 0, 1. It stops at the first successful login and
     * otherwise throws the last error.
     */
    fun connectAndAuth(token: Any, info: LoginInfo): MyXmppConnection {
        appHandler.post(Function2Task(this::reportState, token, 4, 1))
        var connection: MyXmppConnection? = null
        var error: Throwable? = null
        val user = info.user
        // Servers are tried in turn, starting at serverIndex
        for (i in 0 until info.servers.size) {
            val servers = info.servers
            val server = servers[(serverIndex + i) % servers.size]
            // A lost network or a newer token aborts the whole loop rather than moving on to the
            // next server.
            if (!network.isConnected()) {
                throw IOException("No network!")
            }
            if (token !== this.token) {
                throw IOException("Token mismatch: $token vs ${this.token}")
            }
            var host = server.ip
            // Only an empty ip triggers a DNS lookup, with a 30 s timeout. If the lookup returns
            // nothing, the domain itself is used as the host.
            if (host.isEmpty() && server.domain.isNotEmpty()) {
                val dnsInfo = NetCore.inst().resolve(30_000L, server.domain)
                if (dnsInfo.ips.isNotEmpty()) {
                    host = dnsInfo.ips[0]
                }
                val s = "newConnection use netcore dns result: $dnsInfo"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("ImManager", null, s, null)
                }
            }
            val serviceName = if (server.domain.isEmpty()) host else server.domain
            if (host.isEmpty()) {
                host = server.domain
            }
            val port = server.port
            val config = B2.a()
            config.h = false
            config.i = false
            config.j = B2.c_2.q
            config.o = true
            config.p = true
            config.q = 2
            config.d = ArrayList(1)
            val address = try {
                L2.a(host, port)
            } catch (e: Exception) {
                throw IllegalStateException(e)
            }
            config.d.add(address)
            config.a = serviceName
            val separator = File.separator
            config.e = System.getProperty("java.home") + separator + "lib" + separator + "security" +
                separator + "cacerts"
            config.f = "jks"
            config.g = "changeit"
            System.getProperty("javax.net.ssl.keyStore")
            config.k = I2.a()
            config.f = "AndroidCAStore"
            config.g = null
            config.e = null
            var isDebug: String? = null
            // Env tokens are matched by prefix, so "sandbox-sec..." also matches "sandbox" first.
            for (env in ENV_TOKENS) {
                if (mEnvToken.startsWith(env)) {
                    isDebug = env
                    break
                }
            }
            if (isDebug != null) {
                config.q = 1
            } else {
                config.q = 3
            }
            config.j = Log.isLoggable("IM", 3)
            config.i = true
            config.o = true
            val newConnection = MyXmppConnection(config, token, server)
            val connecting = "ImManager~ connecting to $server..."
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(TAG, null, connecting, null)
            }
            var connectError: Throwable? = null
            try {
                if (WakeLockHolder.FACTORY == "customer-b") {
                    try {
                        val dnsInfo = NetCore.inst().resolve(30_000L, server.domain)
                        val s = "ImManager~ connect $server customer-b dns: $dnsInfo"
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logWarning(TAG, null, s, null)
                        }
                    } catch (e: Throwable) {
                    }
                }
                newConnection.f()
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning(TAG, null, "ImManager~ connected!", null)
                }
            } catch (e: Throwable) {
                connectError = e
            }
            // A failed connect closes this attempt and moves on to the next server. The error is
            // kept in case every server fails.
            if (connectError != null) {
                error = connectError
                val s = if (connectError is B2.x_2) {
                    "ImManager~ connect $server failed: ${connectError.a}"
                } else {
                    "ImManager~ connect $server failed: $connectError"
                }
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logError(TAG, null, s, null)
                }
                releaseConnection(newConnection)
                continue
            }
            // The token may have changed while connecting, so it is checked again before logging
            // in.
            if (token !== this.token) {
                releaseConnection(newConnection)
                throw IOException("Token mismatch: $token vs ${this.token}")
            }
            val loggingIn = "ImManager~ login as $user/*** - signage-server..."
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(TAG, null, loggingIn, null)
            }
            try {
                // The login resource depends on the host package.
                if (AppGlobals.getPackageName() == "com.dorsazo.server") {
                    newConnection.h(user, info.password, "signage-server")
                } else {
                    newConnection.h(user, info.password, "lite-player")
                }
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning(TAG, null, "ImManager~ logined!", null)
                }
                connection = newConnection
                break
            } catch (e: Throwable) {
                error = e
                val s = "ImManager~ login failed: $e"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logError(TAG, null, s, null)
                }
                releaseConnection(newConnection)
            }
        }
        val result = connection ?: throw (error ?: IOException("connection is null!"))
        // A final token check, because login can take long enough for a newer attempt to start.
        if (token !== this.token) {
            releaseConnection(result)
            throw IOException("Token mismatch: $token vs ${this.token}")
        }
        result.a(ImConnectionListener(this, token))
        result.b(ImPacketListener(this, token)) { true }
        result.b({ packet -> connection?.e(packet) }, { packet -> packet is M2.a })
        val providers = H2.b_2.b()
        val key = H2.b_2.d("ping", "urn:xmpp:ping")
        (providers.c as ConcurrentHashMap<String, Any>)[key] = ImPingProvider()
        val reporter = ParcelDecoder.umengReporter()
        if (reporter.enabled) {
            val s = "Umeng~ reportLogin: $user"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logReport("report", s)
            }
            MobclickAgent.onProfileSignIn(user)
        }
        return result
    }

    /**
     * Always clears loginTask, so a later relogin or reconnect is not blocked. Success stops
     * pending retries and starts pinging.
     */
    fun didLogin(connection: MyXmppConnection?, error: Throwable?) {
        loginTask = null
        if (error != null) {
            reportError(token, error)
            return
        }
        retryQueue.stop(retryCallback, true)
        val conn = connection!!
        this.connection = conn
        activeServer = conn.G
        setState(5)
        schedulePing()
    }

    /**
     * Releases the wake lock that ping acquired, on both the success and error paths. The cast
     * assumes every ping failure arrives as a WrappedIoException.
     */
    fun didPing(token: Any, error: Throwable?) {
        ActionBuilder.wakeLock().release("im-ping")
        if (error != null) {
            val wrapped = error as WrappedIoException
            reportError(wrapped.token, wrapped.cause!!)
            return
        }
        if (token === this.token) {
            pingTask = null
            if (state == 5) {
                val task = Function2Task(this::ping, this.token, connection!!, 1).then(this::didPing)
                pingTask = task
                // The alarm is set 100 ms before the handler ping. For example, a 300000 ms
                // interval gives 299900 ms.
                val delay = pingInterval - 100
                val context = AppGlobals.getAppContext()
                val manager = context.getSystemService("alarm") as? AlarmManager
                val intent = Intent(context, DorsazoServer::class.java)
                intent.action = "com.dorsazo.server.im-alive"
                // 570425344 is FLAG_NO_CREATE | FLAG_MUTABLE. It only looks up an existing alarm
                // intent so it can be cancelled, and never creates one.
                val oldAlarm = PendingIntent.getService(context, 0, intent, 570425344)
                if (oldAlarm != null && manager != null) {
                    manager.cancel(oldAlarm)
                }
                val s = "ImManager~ setupAlarm, delay: $delay"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning(TAG, null, s, null)
                }
                val alarmContext = AppGlobals.getAppContext()
                val alarmManager = alarmContext.getSystemService("alarm") as AlarmManager
                val alarmIntent = Intent(alarmContext, DorsazoServer::class.java)
                alarmIntent.action = "com.dorsazo.server.im-alive"
                val alarm = PendingIntent.getService(alarmContext, 0, alarmIntent, 33554432)
                // Type 2 is ELAPSED_REALTIME_WAKEUP, so the alarm can wake the device, which the
                // handler delay alone cannot.
                alarmManager.set(2, SystemClock.elapsedRealtime() + delay, alarm)
                handler.postDelayed(task, pingInterval)
            }
        }
    }

    /**
     * Holds the "im-ping" wake lock until didPing releases it. Waits up to 8000 ms for the ping
     * reply, and a missing reply counts as a failure. Errors are wrapped with the token so didPing
     * can route them to reportError.
     */
    fun ping(token: Any, connection: MyXmppConnection): Any {
        ActionBuilder.wakeLock().acquire("im-ping")
        try {
            val uptimeMillis = SystemClock.uptimeMillis()
            connection.e(F2.k_2(1))
            val from = if (!connection.w) null else connection.t
            val to = connection.l.a
            val request = M2.a()
            request.b = to
            request.c = from
            request.j = F2.d_2.c
            request.a = request.c()
            val packetId = request.c()
            val collector = connection.c(E2.b_2(packetId, 0))
            connection.e(request)
            val result = collector.b(8000L)
            // The collector is cancelled before the result is checked, so it is dropped even on
            // timeout.
            collector.a()
            if (result == null) {
                throw B2.x_2("No ping result!")
            }
            val s = "ImManager~ ping succeed, use time: ${SystemClock.uptimeMillis() - uptimeMillis} ms"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(TAG, null, s, null)
            }
        } catch (e: Throwable) {
            val s = "ImManager~ ping error:$e"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(TAG, null, s, null)
            }
            throw WrappedIoException(token, e)
        }
        return token
    }

    /**
     * The socket is closed first, so that a blocked read ends. Errors while clearing listeners or
     * shutting down are swallowed.
     */
    fun releaseConnection(connection: MyXmppConnection) {
        ParcelDecoder.closeSocketQuietly(connection.r)
        try {
            connection.a.clear()
            connection.c.clear()
            connection.d.clear()
            connection.d()
        } catch (e: Throwable) {
        }
    }

    override fun init() {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(TAG, null, "ImManager~ init...", null)
        }
        setState(2)
        mEnvToken = ParcelDecoder.deviceManager().getEnv().getEnvToken()
        pingInterval = computePingInterval()
        storage.get("im_login_info", storage.adapter(LoginInfo.serializer()),
            Function2Task(this::didReadLoginInfo, null, null, 1))
        // Every broadcast from the network listener tears down the current connection and starts a
        // new one.
        Broadcaster.get().addListener { reconnect() }
    }

    fun addMessageListener(i: ImMessageListener) {
        AppUtils.checkMainThread()
        msgListeners.add(i)
    }

    fun addStateListener(l: ImStateListener) {
        AppUtils.checkMainThread()
        stateListeners.add(l)
    }

    private fun didReadLoginInfo(info: LoginInfo?, e: Throwable?) {
        val s = "ImManager~ didReadLoginInfo info: $info, error: $e"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(TAG, null, s, null)
        }
        if (info == null) {
            return
        }
        loginInfo = info
        relogin(info)
    }

    /**
     * Any previous ping task is cancelled even when not connected. A new chain starts only in
     * state 5.
     */
    fun schedulePing() {
        pingTask?.cancel()
        if (state != 5) {
            return
        }
        val task = Function2Task(this::ping, token, connection!!, 1).then(this::didPing)
        handler.post(task)
        pingTask = task
    }

    /**
     * Does nothing while a login is in flight. The socket is closed on the calling thread so the
     * im loop is not blocked on a read, and the rest of the release runs on the im loop.
     */
    fun reconnect() {
        if (loginTask != null) {
            return
        }
        val pc = connection
        if (pc != null) {
            handler.post(Function1Task(this::releaseConnection, pc))
            ParcelDecoder.closeSocketQuietly(pc.r)
            connection = null
        }
        if (pingTask != null) {
            pingTask!!.cancel()
            pingTask = null
        }

        val li = loginInfo
        // Without login info there is nothing to connect with, so retries are stopped.
        if (li == null) {
            retryQueue.stop(retryCallback, true)
            return
        }
        token = Any()
        val task = Function2Task(this::connectAndAuth, token, li, 1).then(this::didLogin)
        handler.post(task)
        loginTask = task
    }

    fun mockImMsg(fromJid: String, msg: String) {
        if (MessageLoop.current() == appHandler) {
            dispatchMessage(fromJid, msg, token)
            return
        }
        appHandler.post(Function2Task(this::mockImMsg, fromJid, msg, 1))
    }

    /**
     * Messages tagged with an old token are dropped. Every accepted message is recorded in
     * history, even when a listener intercepts it.
     */
    fun dispatchMessage(from: String, msg: String, token: Any) {
        if (token !== this.token) {
            return
        }
        // Keeps the latest 30 messages, newest first
        val messages = history.messages
        // Keeps at most 30 entries. The oldest is evicted before the newest is added at the front.
        if (messages.size >= 30) {
            messages.removeLast()
        }
        messages.addFirst(ImMessage(from, msg))
        // The first message listener that returns true stops delivery, and state listeners then
        // never see the message.
        for (listener in msgListeners) {
            if ((listener as ImMessageListener).intercept(from, msg)) {
                return
            }
        }
        for (listener in stateListeners) {
            (listener as ImStateListener).onMessage(from, msg)
        }
    }

    fun reportError(token: Any, error: Throwable) {
        val s = "reportError, token:$token, mToken:${this.token}, e:$error"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logError("ImManager", error, s, null)
        }
        if (token !== this.token) {
            return
        }
        val pc = connection
        if (pc != null) {
            handler.post(Function1Task(this::releaseConnection, pc))
            connection = null
        }
        if (pingTask != null) {
            pingTask!!.cancel()
            pingTask = null
        }
        // A "Replaced by new connection" error sets state 6. On models listed in macModels it also
        // schedules a MAC re-fetch 5 s later, replacing any fetch already pending.
        if (error is B2.x_2) {
            val se = error.a
            if (se != null && "Replaced by new connection" == se.c) {
                setState(6)
                val fetcher = ParcelDecoder.getStorageRegistry2()
                if (Build.MODEL in WifiMacFetcher.macModels) {
                    fetcher.fetchTask?.cancel()
                    fetcher.fetchTime = SystemClock.uptimeMillis()
                    val task = FunctionTask(fetcher::fetchFromDevice).then(fetcher::didGotNewMac)
                    AppGlobals.getBgScope().postDelayed(task, 5000L)
                    fetcher.fetchTask = task
                }
            }
        }
        // The retry is reset without the true flag used on success, then rescheduled with this
        // error. The state becomes 8 when offline and 7 when online.
        retryQueue.stop(retryCallback, false)
        if (!network.isConnected()) {
            setState(8)
        } else {
            setState(7)
        }
        retryQueue.retry(retryCallback, error)
    }

    /**
     * Always runs on the app loop. Messages are dropped unless the state is 5.
     */
    fun sendMsg(toJid: String, msg: String) {
        if (MessageLoop.current() == appHandler) {
            if (state == 5) {
                val server = activeServer!!
                val domain = server.domain
                val serverHost = if (TextUtils.isEmpty(domain)) server.ip else domain
                // A bare id gets the server domain, or the ip when the domain is empty. For
                // example, "abc" becomes "abc@" plus that host. A leading '@' does not count as a
                // user part.
                val to = if (toJid.indexOf('@') > 0) toJid else "$toJid@$serverHost"
                handler.post(FunctionArgTask(this::sendMsgImpl, to, msg, connection!!))
            }
            return
        }
        appHandler.post(Function2Task(this::sendMsg, toJid, msg, 1))
    }

    private fun sendMsgImpl(toJid: String, msg: String, connection: MyXmppConnection) {
        connection.e(ImTextMessage(toJid, msg))
    }

    /**
     * Listeners are notified only when the value actually changes.
     */
    fun setState(value: Int) {
        val old = state
        if (old != value) {
            val s = "ImManager~ state changed: ${ImStates.toName(old)} -> ${ImStates.toName(value)}"
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(TAG, null, s, null)
            }
            state = value
            for (l in stateListeners) {
                (l as ImStateListener).onStateChanged(value)
            }
        }
    }

    /**
     * Does nothing while a login is in flight. Otherwise it closes the old socket and starts a new
     * attempt under a new token.
     */
    fun relogin(info: LoginInfo) {
        if (loginTask != null) {
            return
        }
        token = Any()
        try {
            connection?.r?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val task = Function2Task(this::connectAndAuth, token, info, 1).then(this::didLogin)
        handler.post(task)
        loginTask = task
    }
}
