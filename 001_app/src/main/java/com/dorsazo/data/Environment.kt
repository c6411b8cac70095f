/*
 * Describes environments loaded from serialized config and turns them into an EnvInfo through
 * toEnvInfo. That method filters and maps the supported devices and maps each node, attaching a
 * fixed list of hosts to every node.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
class Environment(
    val nodes: List<OldEnv>,
    @SerialName("supported_devices")
    val supportedDevices: List<SupportDevice>
) {
    fun toEnvInfo(): EnvInfo {
        val devices = supportedDevices.mapNotNull {
            // Entries with an empty model, obtain method or hardware type are dropped.
            // hardwareType is only checked here; it is not carried into EnvInfo.
            if (it.deviceModel != "" && it.didObtainMethod != "" && it.hardwareType != "") {
                // The model "normal_device" becomes the wildcard "*", so it matches any model.
                EnvInfo.Device("*", if (it.deviceModel == "normal_device") "*" else it.deviceModel, "*", "*", "*", it.didObtainMethod)
            } else {
                null
            }
        }
        val nodes = nodes.map {
            // The node named "wanda" gets two fixed addresses, and every other node gets the same
            // three hostnames.
            EnvInfo.Env(it.nameEn, it.nameCn, it.baseUrl, if (it.nameEn == "wanda") arrayOf("10.0.5.55", "10.0.5.56").toList() else arrayOf(
                "ts.timeserver.example",
                "cn.pool.ntp.org",
                "pool.ntp.org",
            ).toList())
        }
        return EnvInfo(nodes, devices)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Environment) return false

        if (nodes != other.nodes) return false
        if (supportedDevices != other.supportedDevices) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nodes.hashCode()
        result = 31 * result + supportedDevices.hashCode()
        return result
    }

    override fun toString(): String {
        return "Environment(nodes=$nodes, supported_devices=$supportedDevices)"
    }
}
