/*
 * Writes the current Ethernet settings as key:value lines to /persist/configs/eth, and only on a
 * device whose ro.product.name is hulu_x86_64. init adds a NetworkEventHandler to the broadcaster
 * and schedules a first write. Both init and restore defer applyEthConfig through
 * ValbeRenClient.runWhenConnected. applyEthConfig builds the text from the stored static config,
 * or for other assignments from the live link, then creates the file and writes it.
 */
package app.core

import adb.EthernetModule
import adb.FileModule
import adb.ValbeRenClient
import android.os.SystemProperties
import app.binding.ParcelDecoder as LogUtil
import app.core.NetworkEventHandler
import app.net2.NetDeviceHelper
import app.runtime.AppGlobals
import app.runtime.BaseModule
import app.pkg2.Broadcaster as ResultHandler
import app.network2.LinkInfo
import net.IpAssignment

class EthConfigRestorer : BaseModule() {
    /**
     * Every network event writes the config again, on the ValbeRenClient thread like the first
     * run.
     */
    private val eventHandler = NetworkEventHandler(this, 2)
    override fun init() {
        val buildProduct = SystemProperties.get("ro.product.name")
        // Any other product returns here, so the listener is never added and init writes nothing.
        if (buildProduct != "hulu_x86_64") {
            return
        }

        ResultHandler.get().addListener(eventHandler)
        ValbeRenClient.runWhenConnected { applyEthConfig() }
    }

    /** A network change (NetworkEventHandler kind 2): writes the config again once the shell is there. */
    fun restore() {
        ValbeRenClient.runWhenConnected { applyEthConfig() }
    }

    companion object {
        val instance by lazy {
            EthConfigRestorer()
        }

        fun applyEthConfig() {
            val eth = EthernetModule.getInstance()
            val old = eth.ethernetInfo
            // With no ethernet info nothing is built, and the file on disk is left untouched.
            if (old == null) {
                LogUtil.verbose("x86Restore") { "No eth config" }
                return
            }
            LogUtil.warning("x86Restore") { "Current config: $old" }
            val sb = StringBuilder()
            // Every non-STATIC assignment is written as type:dhcp, with addresses read from the
            // live link rather than from the stored config.
            if (old.ipAssignment == IpAssignment.STATIC) {
                val st = old.ipConfig
                // Without a stored ip config, only the interface and type lines are written.
                if (st == null) {
                    "interface:eth0\ntype:static\n".run {
                        sb.append(this)
                    }
                } else {
                    "interface:eth0\ntype:static\n".run {
                        sb.append(this)
                    }
                    "ip:${NetDeviceHelper.toHostAddress(st.linkAddress.address)}\n".run {
                        sb.append(this)
                    }
                    "prefix:${st.linkAddress.prefixLength}\n".run {
                        sb.append(this)
                    }
                    "gateway:${NetDeviceHelper.toHostAddress(st.gateway)}\n".run {
                        sb.append(this)
                    }
                    val dns = st.dnsServers
                    (if (dns.isNullOrEmpty()) "" else {
                        val tmp = StringBuilder()
                        for (ip in dns) {
                            tmp.append("${NetDeviceHelper.toHostAddress(ip)},")
                        }
                        tmp.deleteCharAt(tmp.length - 1)
                        tmp.toString()
                    }).run {
                        sb.append("dns:$this\n")
                    }
                }
            } else {
                val linkInfo = app.network2.NetworkHelper.getLinkInfo(AppGlobals.getAppContext())
                "interface:eth0\ntype:dhcp\n".run {
                    sb.append(this)
                }
                "ip:${linkInfo.ip}\n".run {
                    sb.append(this)
                }
                "prefix:${linkInfo.prefix}\n".run {
                    sb.append(this)
                }
                "gateway:${linkInfo.gateway}\n".run {
                    sb.append(this)
                }
                "dns:${linkInfo.dns.joinToString()}\n".run {
                    sb.append(this)
                }
            }
            val conf = FileModule.getInstance().getFileInfo("/persist/configs/eth")
            try {
                // create runs first and exists is checked after it, so if no file results, the
                // write is skipped.
                conf.create()
                if (!conf.exists()) {
                    LogUtil.verbose("x86Restore") { "Can't create: $conf" }
                    return
                }
                val out = conf.openOutput()
                out.write(sb.toString().toByteArray())
                out.close()
            } catch (e: Throwable) {
                // Any failure while creating or writing is only logged.
                LogUtil.verbose("x86Restore", e) { "Update eth config failed" }
            }
            // Also reached after a caught failure, but not after the early return for a missing
            // file.
            LogUtil.warning("x86Restore") { "Update eth config: $sb" }
        }
    }
}
