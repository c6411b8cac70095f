/*
 * Minimal named API whose binder is a ServiceBinder wrapping this instance.
 */
package app.openapi

import adb.ServiceBinder
import android.content.Context
import android.os.IBinder

class ServiceApi(apiName: String): OpenApiBase(apiName) {
    override fun onServiceCreated(serviceContext: Context) {
    }

    override fun createBinder(): IBinder = ServiceBinder(this)
}
