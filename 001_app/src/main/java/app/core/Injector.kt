package app.core

import app.netcore2.NetCoreManager
import com.dorsazo.data.EnvInfo

/** Reaches the current env of the server's NetCoreManager (DispatchVersionParser tags versions with its token). */
object Injector {
    @JvmStatic
    fun get(): Injector = this

    /** The env the server runs against (the first of the loaded env list). */
    fun environment(): EnvInfo.Env = NetCoreManager.getInstance().currentEnv()
}
