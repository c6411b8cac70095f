package app.core

/** The server's local binder modules by id ("screen", "report", ...), as ModuleManager creates them. */
object Modules {
    @JvmStatic
    fun get(id: String): ServiceBinderProvider? = ModuleManager.getLocalModule(id)
}
