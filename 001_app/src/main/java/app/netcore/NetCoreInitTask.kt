package app.netcore

import android.content.IntentFilter
import android.os.Build
import base.ThreadChecks
import client.ServerClient
import compat.ReceiverCompat
import functions.Producer
import java.security.Security
import javax.net.ssl.SSLContext
import logctl.LogControl
import sorting.ActionBuilder

class NetCoreInitTask(
    private val netCore: NetCore,
    private val kind: Int,
) : Producer {
    override fun invoke(): Any = when (kind) {
        0 -> {
            // 0 = init http client
            // ensure security provider is install.
            try {
                if (!netCore.ready.block(30_000)) {
                    throw NetCoreException(3)
                }
                val securityProvider = netCore.mNetCoreImpl.getSecurityProvider()
                val existing = Security.getProvider(securityProvider.name)
                if (existing != securityProvider) {
                    if (existing != null) {
                        Security.removeProvider(existing.name)
                    }
                    Security.insertProviderAt(securityProvider, 1)
                }
            } catch (e: NetCoreException) {
                // go on with the providers already installed
            }
            val tmp = netCore.sslConfig
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(tmp), null)
            val sslSocketFactory = sslContext.socketFactory
            m2.z(m2.y_2().apply {
                q = netCore.callbackHelper ?: throw NullPointerException("dns == null")
                val timeoutMs = 30_000L
                b(timeoutMs)
                c(timeoutMs)
                d(timeoutMs)
                tmp ?: throw NullPointerException("trustManager == null")
                j = sslSocketFactory
                k = t2.i_2.a.c(tmp)
                a(netCore.logInterceptor)
                l = tmp
                s = true
            })
        }
        else -> {
            // 1 = basic init
            val listener = netCore.logListener
            ThreadChecks.assertMainThread()
            val listeners = LogControl.listeners
            listeners.add(listener)
            // the log receiver is registered together with the first listener
            if (listeners.items.size == 1) {
                val receiver = LogControl.logReceiver
                if (Build.VERSION.SDK_INT >= 33) {
                    ReceiverCompat.register(LogControl.appCxt, receiver, IntentFilter("com.example.log"))
                } else {
                    LogControl.appCxt.registerReceiver(receiver, IntentFilter("com.example.log"))
                }
            }
            netCore.updateLogLevel()
            ServerClient.sharedStateLazy // touch
            if (!ActionBuilder.isInitialized()) {
                ActionBuilder.getInstance().setTaskRunner(netCore.taskRunner)
            }
            netCore.updateImpl("init")
            netCore.ready.open()
        }
    }
}
