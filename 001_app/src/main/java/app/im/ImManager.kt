/*
 * Keeps one XMPP connection for the app: it reads the saved login info, connects and logs in on a
 * background "im" loop, keeps the link alive with pings, and hands incoming messages and state
 * changes to listeners on the app loop. The flow is init, then the storage read and
 * didReadLoginInfo or onLoginInfo, then relogin or reconnect, which post connectAndAuth to the
 * "im" loop. On success didLogin starts schedulePing, and each ping ends in didPing, which sets up
 * the next one. Each new login attempt replaces a shared token object, and every callback, ping
 * result and error that carries an older token is ignored. Failures pass through reportError to
 * the retry handler, and the state integer is published through setState.
 */
package app.im

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import app.binding.BoundFunction as Function2Task
import app.binding.ParcelDecoder
import com.dorsazo.data.LoginInfo
import com.dorsazo.server.app.DorsazoServer
import com.umeng.analytics.MobclickAgent
import sorting.ActionBuilder
import app.netcore2.NetCoreManager as DeviceManager
import app.netcore2.WifiMacFetcher
import app.job.CancellableTask as BaseService
import app.job.FunctionArgTask as Function1Task
import app.job.FunctionArgTask
import app.job.FunctionTask
import app.job.MessageLoop
import app.bridge.Validator as ImMessageListener
import app.bridge.MessageListener as ImStateListener
import app.netcore.NetCore
import app.netcore.NetCoreException
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.MyXmppConnection
import org.jivesoftware.smack.PacketListener
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.PacketIDFilter
import org.jivesoftware.smack.filter.PacketTypeFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smackx.ping.packet.Ping
import org.jivesoftware.smackx.ping.packet.Pong
import org.json.JSONObject
import app.core.CallbackDispatcher
import app.netcore.EngineBase
import app.downloader.tasks.TaskInfo
import app.runtime.AppGlobals
import app.runtime.BaseModule
import state.ImStates
import dorsazo.client.KeyValueStore
import app.pkg2.AppUtils
import app.pkg2.Broadcaster
import ashy.earl.common.util.ListenerList
import app.pkg2.NetworkRetryHandler
import app.im.ConnectionListener as ImConnectionListener
import app.im.ImPacketHandler as ImPacketListener
import shell.ShellProvider
import java.io.File
import java.io.IOException

/**
 * Only one instance is created, through instanceLazy. Background work runs on the private "im"
 * loop, and listener and state work runs on appHandler.
 */
class ImManager : BaseModule() {

    companion object {
        private const val TAG = "im"

        /**
         * connectAndAuth sets the security mode to required when mEnvToken starts with one of
         * these prefixes, and to disabled otherwise.
         */
        val ENV_TOKENS = arrayOf(
            "public-box",
            "sandbox",
            "sandbox-sec",
        )

        /** Storage keys of this module; reading it loads the class. */
        @JvmField
        val keys: Array<String> = arrayOf("im_login_info")

        /**
         * This is the same array object as keys, so a change made through one name shows through
         * the other.
         */
        @JvmField
        val NAMES: Array<String> = keys

        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers get the same
         * instance.
         */
        @JvmField
        val instanceLazy: Lazy<ImManager> = lazy { ImManager() }

        /**
         * Both this property and getInstance read the same lazy value.
         */
        @get:JvmName("instanceValue")
        val instance: ImManager get() = instanceLazy.value

        @JvmStatic
        fun getInstance(): ImManager = instanceLazy.value

        /**
         * An env named exactly "customer-b" also matches the prefix test, so it gets 120000 ms,
         * the same as "customer-b-2" would. Either customer-a name gets 60000 ms, and every other
         * env gets 300000 ms.
         */
        fun computePingInterval(): Long {
            val nameEn = ParcelDecoder.deviceManager().currentEnv().nameEn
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

    /**
     * Saved login info is read from this store and written back under the "im_login_info" key.
     */
    internal val storage: KeyValueStore = ActionBuilder.keyValueStore()
    private val network: Broadcaster = Broadcaster.get()
    @JvmField
    val appHandler: MessageLoop = AppGlobals.getMainScope()
    private val handler: MessageLoop = MessageLoop.create("im")
    /**
     * Each login attempt replaces this identity object. Callbacks compare against it with ===, so
     * results from older attempts are dropped.
     */
    internal var token = Any()
    @JvmField
    var state = 1
    private val msgListeners = ListenerList<ImMessageListener>()
    private val stateListeners = ListenerList<ImStateListener>()
    private val retryQueue = NetworkRetryHandler()
    private val history = ImCommand()
    /**
     * This holds the 300000 ms default until init replaces it with computePingInterval.
     */
    internal var pingInterval = 300_000L
    private val retryCallback = TaskInfo(this, retryQueue)
    /**
     * A pending ping task. It is cancelled before a new one is scheduled, so at most one stays
     * referenced here.
     */
    private var pingTask: BaseService? = null
    /**
     * This is non-null while a login task is pending. relogin and reconnect do nothing until
     * didLogin clears it.
     */
    private var loginTask: BaseService? = null
    internal var connection: MyXmppConnection? = null
    internal var activeServer: LoginInfo.Server? = null
    /**
     * This is the offset of the first server tried; connectAndAuth takes it modulo the server
     * count.
     */
    internal var serverIndex = 0
    internal var loginInfo: LoginInfo? = null
    /**
     * This is set in init. connectAndAuth reads it, so calling connectAndAuth before init would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var mEnvToken: String

    init {
        // This runs once per construction, and the lazy holder makes that once overall.
        DeviceManager.STORE_NAMES.addAll(arrayOf("im_login_info"))
    }

    /**
     * An error is printed and dropped. Info equal to the current one is ignored, so repeated
     * fetches of the same data trigger no reconnect. New info is saved first, then the state
     * becomes 3, and then the login starts.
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

    /**
     * This runs on the app loop, and it changes the state only if no newer login attempt has
     * replaced the token.
     */
    private fun reportState(token: Any, state: Int) {
        if (token === this.token) {
            setState(state)
        }
    }

    /**
     * This blocks on the "im" loop. It tries each server once, starting at serverIndex; for
     * example, with 3 servers and serverIndex 1 the order is 1, 2, 0. The first connection that
     * logs in wins, and a failing server only moves the loop to the next one.
     */
    fun connectAndAuth(token: Any, info: LoginInfo): MyXmppConnection {
        appHandler.post(Function2Task(this::reportState, token, 4, 1))
        var connection: MyXmppConnection? = null
        var error: Throwable? = null
        val user = info.user
        // Servers are tried in turn, starting at serverIndex
        for (i in 0 until info.server.size) {
            val servers = info.server
            val server = servers[(serverIndex + i) % servers.size]
            // A lost network or a newer token ends the whole attempt at once, not just the attempt
            // on this server.
            if (!network.isConnected()) {
                throw IOException("No network!")
            }
            if (token !== this.token) {
                throw IOException("Token mismatch: $token vs ${this.token}")
            }
            var host = server.host
            // When the host is empty, the domain is resolved with a 30 s timeout and the first IP
            // is used. If no IP comes back, the host falls back to the domain below.
            if (host.isEmpty() && server.domain.isNotEmpty()) {
                val dnsInfo = NetCore.inst().resolveDns(30_000L, server.domain)
                if (dnsInfo.ips.isNotEmpty()) {
                    host = dnsInfo.ips[0]
                }
                val s = "newConnection use netcore dns result: $dnsInfo"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning("ImManager", null, s, null)
                }
            }
            // The domain is the XMPP service name when present, even when the connection goes to a
            // resolved IP.
            val serviceName = if (server.domain.isEmpty()) host else server.domain
            if (host.isEmpty()) {
                host = server.domain
            }
            val port = server.port
            // Security mode, trust store and debugger are set below, before the connection is made.
            val config = ConnectionConfiguration(host, port, serviceName)
            config.setCompressionEnabled(false)
            config.setReconnectionAllowed(false)
            config.setSendPresence(true)
            config.setRosterLoadedAtLogin(false)
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled)
            config.setTruststoreType("AndroidCAStore")
            config.setTruststorePassword(null)
            config.setTruststorePath(null)
            config.setSocketFactory(javax.net.SocketFactory.getDefault())
            var isDebug: String? = null
            for (env in ENV_TOKENS) {
                if (mEnvToken.startsWith(env)) {
                    isDebug = env
                    break
                }
            }
            // This overrides the enabled mode set above.
            if (isDebug != null) {
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            } else {
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
            }
            config.setDebuggerEnabled(Log.isLoggable("IM", 3))
            config.setSASLAuthenticationEnabled(true)
            config.setSendPresence(true)
            // The connection keeps its token and server, and didLogin reads the server back from
            // it.
            val newConnection = MyXmppConnection(config, token, server)
            val connecting = "ImManager~ connecting to $server..."
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(TAG, null, connecting, null)
            }
            var connectError: Throwable? = null
            try {
                // This extra lookup only writes a log line, and its failure is ignored.
                if (ParcelDecoder.deviceManager().currentEnv().nameEn == "customer-b") {
                    try {
                        val dnsInfo = NetCore.inst().resolveDns(30_000L, server.domain)
                        val s = "ImManager~ connect $server customer-b dns: $dnsInfo"
                        if (ParcelDecoder.hasLogger()) {
                            ParcelDecoder.logWarning(TAG, null, s, null)
                        }
                    } catch (e: Throwable) {
                    }
                }
                newConnection.connect()
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning(TAG, null, "ImManager~ connected!", null)
                }
            } catch (e: Throwable) {
                connectError = e
            }
            // The failure is kept as the last error, the half-open connection is released, and the
            // next server is tried.
            if (connectError != null) {
                error = connectError
                val s = if (connectError is XMPPException) {
                    "ImManager~ connect $server failed: ${connectError.streamError}"
                } else {
                    "ImManager~ connect $server failed: $connectError"
                }
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logError(TAG, null, s, null)
                }
                releaseConnection(newConnection)
                continue
            }
            // A newer attempt started while this one connected, so this connection is discarded.
            if (token !== this.token) {
                releaseConnection(newConnection)
                throw IOException("Token mismatch: $token vs ${this.token}")
            }
            val loggingIn = "ImManager~ login as $user/*** - signage-server..."
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning(TAG, null, loggingIn, null)
            }
            try {
                // The XMPP resource name depends on the package: "signage-server" for the server
                // package and "lite-player" otherwise.
                if (AppGlobals.getPackageName() == "com.dorsazo.server") {
                    newConnection.login(user, info.pass, "signage-server")
                } else {
                    newConnection.login(user, info.pass, "lite-player")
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
        // When every server failed, the last error is thrown. An empty server list throws the
        // "connection is null!" IOException.
        val result = connection ?: throw (error ?: IOException("connection is null!"))
        if (token !== this.token) {
            releaseConnection(result)
            throw IOException("Token mismatch: $token vs ${this.token}")
        }
        // The listeners carry this attempt's token, so their events can be matched against the
        // current one.
        result.addConnectionListener(ImConnectionListener(this, token))
        // ImPacketListener reads chat messages only.
        result.addPacketListener(ImPacketListener(this, token), PacketTypeFilter(Message::class.java))
        // A ping from the server is answered with a pong.
        result.addPacketListener(PacketListener { packet -> connection?.sendPacket(Pong(packet as Ping)) }, PacketTypeFilter(Ping::class.java))
        // This registers the ping IQ provider globally on every successful login.
        ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", ImPingProvider())
        // When the reporter is enabled, the user is signed in to the analytics profile.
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
     * This clears loginTask first so later logins are allowed. A failure goes to reportError with
     * the current token.
     */
    fun didLogin(connection: MyXmppConnection?, error: Throwable?) {
        loginTask = null
        if (error != null) {
            reportError(token, error)
            return
        }
        // Success ends the retry cycle. The connection and server are stored and the state becomes
        // 5 before pinging starts, because schedulePing needs state 5.
        retryQueue.finishRetry(retryCallback, true)
        val conn = connection!!
        this.connection = conn
        activeServer = conn.server
        setState(5)
        schedulePing()
    }

    /**
     * This releases the wake lock that ping acquired. A failure arrives from ping wrapped with its
     * own token, so reportError can ignore pings from replaced connections.
     */
    fun didPing(token: Any?, error: Throwable?) {
        ActionBuilder.wakeLock().release("im-ping")
        if (error != null) {
            val wrapped = error as WrappedIoException
            reportError(wrapped.owner, wrapped.cause!!)
            return
        }
        if (token === this.token) {
            pingTask = null
            if (state == 5) {
                // This builds the next ping but does not post it yet.
                val task = Function2Task(this::ping, this.token, connection!!, 1).then(this::didPing)
                pingTask = task
                val delay = pingInterval - 100
                val context = AppGlobals.getAppContext()
                val manager = context.getSystemService("alarm") as? AlarmManager
                val intent = Intent(context, DorsazoServer::class.java)
                intent.action = "com.dorsazo.server.im-alive"
                // Any alarm already set for the same intent is cancelled before a new one is set,
                // so only one alarm is pending.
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
                // The alarm fires 100 ms before the delayed task; with a 300000 ms interval, that
                // is 299900 ms against 300000 ms. When it leads to schedulePing, the delayed task
                // is cancelled and the ping runs at once.
                alarmManager.set(2, SystemClock.elapsedRealtime() + delay, alarm)
                handler.postDelayed(task, pingInterval)
            }
        }
    }

    /**
     * This runs on the "im" loop while holding the wake lock. It sends presence, then a ping IQ to
     * the service name, and waits up to 8 s for the reply with the same packet ID.
     */
    fun ping(token: Any, connection: MyXmppConnection): Any {
        ActionBuilder.wakeLock().acquire("im-ping")
        try {
            val uptimeMillis = SystemClock.uptimeMillis()
            connection.sendPacket(Presence(Presence.Type.available))
            val from = if (!connection.isAuthenticated) null else connection.user
            val to = connection.serviceName
            val request = Ping()
            request.to = to
            request.from = from
            request.type = IQ.Type.GET
            val packetId = request.packetID
            val collector = connection.createPacketCollector(PacketIDFilter(packetId))
            connection.sendPacket(request)
            val result = collector.nextResult(8000L)
            collector.cancel()
            if (result == null) {
                throw XMPPException("No ping result!")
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
            // Any failure is wrapped with this token, and didPing unwraps it.
            throw WrappedIoException(token, e)
        }
        // The token is returned so didPing can check that the ping belongs to the current
        // connection.
        return token
    }

    /**
     * The socket is closed first so that blocked reads and writes end. Listeners are then cleared
     * so no more events arrive, and errors from the teardown are ignored.
     */
    fun releaseConnection(connection: MyXmppConnection) {
        ParcelDecoder.closeSocketQuietly(connection.socket)
        try {
            connection.clearListeners()
            connection.disconnect()
        } catch (e: Throwable) {
        }
    }

    /**
     * The state becomes 2 and the env token and ping interval are set before the asynchronous
     * read, so didReadLoginInfo and any later connect find them ready.
     */
    override fun init() {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(TAG, null, "ImManager~ init...", null)
        }
        setState(2)
        mEnvToken = ParcelDecoder.deviceManager().currentEnv().envToken
        pingInterval = computePingInterval()
        storage.get("im_login_info", storage.adapter(LoginInfo.serializer()),
            Function2Task(this::didReadLoginInfo, null, null, 1))
        // Each Broadcaster callback asks for a reconnect, and reconnect ignores the call while a
        // login is pending.
        Broadcaster.get().addListener { -> reconnect() }
        // The "im" command shows this module's status and the history it keeps.
        ShellProvider.defaultShell().addCmd(history)
    }

    /**
     * This must be called on the main thread. These listeners can take a message before the state
     * listeners see it.
     */
    fun addMessageListener(i: ImMessageListener) {
        AppUtils.checkMainThread()
        msgListeners.add(i)
    }

    fun addStateListener(l: ImStateListener) {
        AppUtils.checkMainThread()
        stateListeners.add(l)
    }

    /**
     * Stored info of the current env token is used at once; info of another env is dropped. In
     * both cases the login info is fetched again (GetLoginInfoCommand), and onLoginInfo takes it.
     */
    private fun didReadLoginInfo(info: LoginInfo?, e: Throwable?) {
        // This always ends by starting a fresh GetLoginInfoCommand, even when the stored info was
        // used or no info was stored.
        val s = "ImManager~ didReadLoginInfo info: $info, error: $e"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning(TAG, null, s, null)
        }
        if (info != null) {
            if (info.envToken != mEnvToken) {
                val changed = "ImManager~ fetchEnvInfo changed: ${info.envToken} -> $mEnvToken"
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logError(TAG, null, changed, null)
                }
                KeyValueStore.remove(storage, arrayOf("im_login_info"))
            } else {
                setState(3)
                loginInfo = info
                relogin(info)
            }
        }
        EngineBase.startWithDefaults(GetLoginInfoCommand(), CallbackDispatcher(8, this), null, null, 6)
    }

    /** Takes a state listener (MessageListener) or a message interceptor (Validator). */
    fun addListener(l: ImStateListener) {
        addStateListener(l)
    }

    fun addListener(i: ImMessageListener) {
        addMessageListener(i)
    }

    /**
     * The "com.dorsazo.server.im-alive" alarm woke the device: the next ping runs now instead of
     * waiting for the handler delay, which does not run while the device sleeps.
     */
    fun keepAliveByService() {
        schedulePing()
    }

    /** The retry of a failed connection. */
    fun relogin2() {
        reconnect()
    }

    /**
     * The pending ping is cancelled even when the state is not 5, so leaving state 5 stops
     * pinging. Otherwise a ping is posted at once with the current token.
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
     * This does nothing while a login is pending. The old socket is closed here at once, so
     * blocked I/O on the "im" loop ends before the posted release runs there.
     */
    fun reconnect() {
        if (loginTask != null) {
            return
        }
        val pc = connection
        if (pc != null) {
            handler.post(Function1Task(this::releaseConnection, pc))
            ParcelDecoder.closeSocketQuietly(pc.socket)
            connection = null
        }
        if (pingTask != null) {
            pingTask!!.cancel()
            pingTask = null
        }

        // Without login info there is nothing to connect, so the retry cycle is ended as a
        // success.
        val li = loginInfo
        if (li == null) {
            retryQueue.finishRetry(retryCallback, true)
            return
        }
        // A new token makes callbacks from the old connection and its pings stale.
        token = Any()
        val task = Function2Task(this::connectAndAuth, token, li, 1).then(this::didLogin)
        handler.post(task)
        loginTask = task
    }

    /**
     * The call hops to the app loop and uses the current token, so dispatchMessage always accepts
     * it.
     */
    fun mockImMsg(fromJid: String, msg: String) {
        if (MessageLoop.current() == appHandler) {
            dispatchMessage(fromJid, msg, token)
            return
        }
        appHandler.post(Function2Task(this::mockImMsg, fromJid, msg, 1))
    }

    /**
     * A message from a stale token is dropped.
     */
    fun dispatchMessage(from: String, msg: String, token: Any) {
        if (token !== this.token) {
            return
        }
        // Keeps the latest 30 messages, newest first
        val messages = history.history
        // At 30 entries the oldest is removed before the new one is added, so the history never
        // holds more than 30.
        if (messages.size >= 30) {
            messages.removeLast()
        }
        messages.addFirst(ImMessage(from, msg))
        // The first message listener that matches consumes the message, and the state listeners
        // are then not told.
        for (listener in msgListeners) {
            if ((listener as ImMessageListener).matches(from, msg)) {
                return
            }
        }
        for (listener in stateListeners) {
            listener.onNewMsg(from, msg)
        }
    }

    /** Runs on the app loop with a message from the connection of [token]. */
    fun processInMainThread(token: Any, from: String, msg: String) {
        dispatchMessage(from, msg, token)
    }

    /**
     * Errors from replaced attempts are ignored so they cannot tear down the current connection.
     */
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
        // Smack 3.2.1 keeps only the condition of a stream error, so the "conflict" condition
        // stands for the server's "Replaced by new connection".
        if (error is XMPPException) {
            val se = error.streamError
            if (se != null && "conflict" == se.code) {
                setState(6)
                val fetcher = ParcelDecoder.getStorageRegistry2()
                if (Build.MODEL in WifiMacFetcher.allowedModels) {
                    fetcher.refetchMac(5000L)
                }
            }
        }
        // The retry cycle is closed as failed before the new state is chosen. For a conflict with
        // the network up, listeners see state 6 and then 7, and the retry handler then gets the
        // error.
        retryQueue.finishRetry(retryCallback, false)
        if (!network.isConnected()) {
            setState(8)
        } else {
            setState(7)
        }
        retryQueue.handleFailure(retryCallback, error)
    }

    /**
     * The call hops to the app loop. The message is dropped unless the state is 5, and the send
     * runs on the "im" loop.
     */
    fun sendMsg(toJid: String, msg: String) {
        if (MessageLoop.current() == appHandler) {
            if (state == 5) {
                val server = activeServer!!
                val domain = server.domain
                val serverHost = if (TextUtils.isEmpty(domain)) server.host else domain
                // A bare name such as "alice" becomes "alice@" followed by the domain, or by the
                // host when the domain is empty. A leading '@' at index 0 counts as bare too.
                val to = if (toJid.indexOf('@') > 0) toJid else "$toJid@$serverHost"
                handler.post(FunctionArgTask(this::sendMsgImpl, to, msg, connection!!))
            }
            return
        }
        appHandler.post(Function2Task(this::sendMsg, toJid, msg, 1))
    }

    private fun sendMsgImpl(toJid: String, msg: String, connection: MyXmppConnection) {
        connection.sendPacket(ImTextMessage(toJid, msg))
    }

    /**
     * Setting the same value is a no-op. Listeners are told on the caller's thread, in order.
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
                l.onStateChanged(value)
            }
        }
    }

    /**
     * Unlike reconnect, this leaves the connection field and the ping task in place. The new token
     * makes their later results stale, and closing the old socket ends its blocked I/O.
     */
    fun relogin(info: LoginInfo) {
        if (loginTask != null) {
            return
        }
        token = Any()
        try {
            connection?.socket?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val task = Function2Task(this::connectAndAuth, token, info, 1).then(this::didLogin)
        handler.post(task)
        loginTask = task
    }
}
