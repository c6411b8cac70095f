package app.sequence

import androidx.sqlite.SQLiteStatement
import app.data.AppInfo
import com.dorsazo.data.Lookup

/**
 * The one-argument lambdas the code passes around, told apart by kind:
 * 9 and 10 are the sort keys of lookup nodes (name, then id), 11 steps a prepared SQL statement
 * once (running it), 25 turns an installed app into its "pkg":"version" JSON member.
 */
class MappingFunction(@JvmField val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        9 -> (p1 as Lookup.Node).name
        10 -> (p1 as Lookup.Node).id
        11 -> (p1 as SQLiteStatement).step()
        25 -> {
            val app = p1 as AppInfo
            "\"" + app.pkg + "\":\"" + app.version + "\""
        }
        else -> throw IllegalArgumentException("MappingFunction kind $kind")
    }
}
