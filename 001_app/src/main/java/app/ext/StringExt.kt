package app.ext

import app.pkg3.DeviceService

/**
 * Small jobs posted as functions, picked by kind. 2: a DeviceService joins the package module,
 * so its CallbackBroadcaster (the IPkgCallback clients) hears package changes.
 */
class StringExt(@JvmField val kind: Int, @JvmField val target: Any) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            2 -> {
                val service = target as DeviceService
                service.pkgManager.observerList.add(service.broadcaster)
            }
        }
        return Unit
    }
}
