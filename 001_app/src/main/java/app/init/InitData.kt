package app.init

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection

/** Binding to a service on API 29 and later, where the plain call is allowed again. */
object InitData {
    @JvmStatic
    fun bindCompat(context: Context, intent: Intent, connection: ServiceConnection): Boolean =
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
}
