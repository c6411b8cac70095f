package app.core

import adb.PhoneSubscriptionModule
import adb.PhoneTelephonyModule
import adb.ServiceProxy
import android.os.Parcel
import android.os.RemoteException
import android.telephony.SignalStrength
import android.telephony.SubscriptionInfo
import app.job.MessageLoop
import app.media.TimeParser
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import ipc.PhoneTelephonyInterface
import ipc.PhoneTelephonyProxy

class PhoneCmd : BaseCommand {
    constructor(info: CmdInfo, id: MessageLoop) : super(info, id) {
    }

    /**
     * With no arguments, this prints the status of the first subscription. "history" needs no
     * value, and the other subcommands need exactly one.
     */
    public override fun handleCmd(sender: LogSender, parser: ArgParser) {
        val module = PhoneTelephonyModule.getInstance()
        val positional = parser.positional
        if (positional.isEmpty()) {
            val sb = StringBuilder("Current subscription: ")
            val subscriptions: List<SubscriptionInfo>? = PhoneSubscriptionModule.getInstance().getSubscriptions()
            if (subscriptions.isNullOrEmpty()) {
                sender.info(sb.append("empty\n").toString())
                return
            }
            // Only the first subscription is reported, even if several are active.
            val subscription = subscriptions.get(0)
            sb.append(subscription)
                .append("\nSignal strength: ")
            val subId = subscription.getSubscriptionId()
            // Below service version 138, or if the remote call fails, the text "null" is appended.
            val strengthInfo: SignalStrength? = if (ServiceProxy.isVersionAtLeast(138)) {
                (module.binder as PhoneTelephonyInterface?)?.let { proxy ->
                    try {
                        (proxy as PhoneTelephonyProxy).getSignalStrength(subId)
                    } catch (e: RemoteException) {
                        null
                    }
                }
            } else {
                null
            }
            sb.append(strengthInfo)
                .append("\nDataEnabled: ")
            // This stays false when the version is too low, the binder is null, or the call
            // throws.
            var dataEnabled = false
            if (ServiceProxy.isVersionAtLeast(138)) {
                (module.binder as PhoneTelephonyInterface?)?.let { proxy ->
                    try {
                        // Parcels come from a pool. The finally block recycles both even when
                        // transact or readException throws.
                        val data = Parcel.obtain()
                        val reply = Parcel.obtain()
                        try {
                            // Raw binder call 3: query whether mobile data is enabled
                            data.writeInterfaceToken("ashy.earl.valberen.module.IPhoneTelephonyModule")
                            data.writeInt(subId)
                            proxy.asBinder().transact(3, data, reply, 0)
                            // This rethrows an exception written by the remote side before the
                            // result is read. A nonzero int means enabled.
                            reply.readException()
                            dataEnabled = reply.readInt() != 0
                        } finally {
                            reply.recycle()
                            data.recycle()
                        }
                    } catch (ignored: RemoteException) {
                    }
                }
            }
            sb.append(dataEnabled)
                .append("\n")
                .append("deviceId: ")
                .append(module.getPhoneNumber())
                .append("\n")
            sender.info(sb.toString())
        } else {
            // "history" is checked before the argument count, so it works as a single argument.
            if (positional.get(0) == "history") {
                val history = PhoneManager.getInstance().getHistory()
                val sb = StringBuilder()
                sb.append("Phone connection history(" + history.size + " records):\n")
                for (item in history) {
                    sb.append(" ")
                        .append(TimeParser.format(item.time))
                        .append("|")
                        .append(if (item.connected) " O " else " X ")
                        .append(item.info)
                        .append("\n")
                }
                sender.info(sb.toString())
                return
            }
            if (positional.size < 2) {
                postHelp(sender)
                return
            }
            val subscriptions2: List<SubscriptionInfo>? =
                PhoneSubscriptionModule.getInstance().getSubscriptions()
            if (subscriptions2.isNullOrEmpty()) {
                sender.error("No active subscription")
                return
            }
            val subId2 = subscriptions2.get(0).getSubscriptionId()
            // An unrecognised subcommand prints nothing.
            when (positional.get(0)) {
                "setData" -> {
                    // Only the exact string "false" disables. "False" or "no" enable.
                    val enable = "false" != positional.get(1)
                    if (ServiceProxy.isVersionAtLeast(138)) {
                        (module.binder as PhoneTelephonyInterface?)?.let { proxy ->
                            try {
                                val data = Parcel.obtain()
                                val reply = Parcel.obtain()
                                try {
                                    // Raw binder call 2: enable or disable mobile data
                                    data.writeInterfaceToken("ashy.earl.valberen.module.IPhoneTelephonyModule")
                                    data.writeInt(subId2)
                                    data.writeInt(if (enable) 1 else 0)
                                    proxy.asBinder().transact(2, data, reply, 0)
                                    reply.readException()
                                } finally {
                                    reply.recycle()
                                    data.recycle()
                                }
                            } catch (ignored: RemoteException) {
                            }
                        }
                    }
                    // This message is sent even when the call was skipped or failed.
                    sender.info("Set data enabled: " + enable)
                }
                "setPower" -> {
                    // Same rule as setData: anything except "false" means true.
                    val power = "false" != positional.get(1)
                    module.setDataEnabled(power)
                    sender.info("Set radio power: " + power)
                }
            }
        }
    }

    companion object {
        @JvmField
        val INFO: CmdInfo = CmdInfo(
            "phone",
            "Show phone connection history",
            arrayOf<String>(
                "phone [setData/setPower/history] [-subId <id>]",
                "setData <true/false>: set data enable or not",
                "setPower <true/false>: set radio power on / off",
                "history: show 4G connection history",
                "-subId: subscription id, you can get from empty cmd to list current subscription"
            )
        )
    }
}
