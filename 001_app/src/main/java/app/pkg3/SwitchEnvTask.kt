/*
 * Callable task that runs EnvSwitchManager.switchEnv with its env. Both kind values do the same,
 * and a null env throws.
 */
package app.pkg3

class SwitchEnvTask(
    @JvmField val manager: EnvSwitchManager,
    @JvmField val env: String?,
    @JvmField val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> manager.switchEnv(env!!)
            else -> manager.switchEnv(env!!)
        }
        return Unit
    }
}
