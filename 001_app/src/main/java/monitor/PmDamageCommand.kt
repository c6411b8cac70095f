/*
 * Shell command "pm-damage" that prints help when given no arguments. For "test", it asks the
 * damage checker to recheck with a tag built from the caller's tag, then reports the checker's
 * damage count.
 */
package monitor

import app.job.MessageLoop
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo

class PmDamageCommand(commandInfo: CmdInfo, messageLoop: MessageLoop)
    : BaseCommand(commandInfo, messageLoop){
    override fun handleCmd(context: LogSender, args: ArgParser) {
        val posArgs = args.positional
        if (posArgs.isEmpty()) {
            postHelp(context)
        } else {
            when (posArgs[0]) {
                "test" -> {
                    val v = PackageDamageChecker.CODEC.value
                    // Example: a sender tagged "s1" passes "im-s1" as the recheck tag.
                    v.recheck("im-" + context.tag)
                    context.info("damage triggered: ${v.damageCount}")
                }
            }
        }
    }
    companion object {
        val COMMAND_INFO = CmdInfo("pm-damage",
            "show pkg damage info",
            arrayOf("pm-damage <history/test>",
                "history: show damage history",
                "test: test damage"))
    }
}
