package common

import services.AppInfo

/** The env this build ships with (assets/env_name.txt, recorded by ServerApp at start). */
object BuildEnv {
    @JvmStatic
    val envName: String
        get() = AppInfo.defaultEnv
}
