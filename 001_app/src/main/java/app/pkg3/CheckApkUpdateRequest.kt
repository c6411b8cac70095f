/*
 * Builds the chk_apk_update call. The JSON body is assembled with string templates from the
 * constructor fields and Build.MODEL, and the ResponseParser(1) result is cast to AppUpdateInfos.
 * The companion holds the up_during patterns that AppUpdateInfoParser uses.
 */
package app.pkg3

import android.os.Build
import app.netcore.EngineBase
import app.netcore.NetCore
import app.netcore2.ResponseParser
import app.sequence.MappingFunction
import com.dorsazo.data.AppUpdateInfos
import java.util.ArrayList
import java.util.regex.Pattern

internal class CheckApkUpdateRequest(private val screenId: Long, private val mDid: String, private val clientEnv: String?, private val mEnv: String,
                                     private val packages: ArrayList<*>, private val unbind: Boolean)
    : EngineBase("chk_apk_update") {

    override fun execute(engine: NetCore): Any {
        val model = Build.MODEL
        // Each package is mapped by MappingFunction(25), and the results are joined with ", "
        // inside the pkgs object.
        val pkgInfos = packages.joinToString { MappingFunction(25)(it) as CharSequence }
        return engine.getApi(
            "/geo/api_digital_signage/json", "chk_apk_update",
            """{"screen_id":"$screenId", "did_id":"$mDid", "cenv":"$clientEnv", "env":"$mEnv", "mod":"$model", "pkgs":{$pkgInfos}, "unbind":${if (unbind) 1 else 0}}""",
            ResponseParser(1), NetCore.defaultErrorHandler) as AppUpdateInfos
    }

    companion object {
        /**
         * The groups are the weekday digit, start hour, start minute, end hour and end minute.
         */
        @JvmField
        val WEEKLY_RANGE_PATTERN: Pattern = Pattern.compile("(\\d)\\|(\\d{2}):(\\d{2})~(\\d{2}):(\\d{2})")
        @JvmField
        val DATE_RANGE_PATTERN: Pattern = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})\\|(\\d{2}):(\\d{2})~(\\d{2}):(\\d{2})")
    }
}
