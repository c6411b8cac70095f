/*
 * Describes one supported device model as a kotlinx-serializable record with snake_case JSON keys;
 * every field has a default, so missing keys decode to empty or false.
 */
package com.dorsazo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportDevice(
    @SerialName("device_model")
    val deviceModel: String = "",
    @SerialName("did_obtain_method")
    val didObtainMethod: String = "",
    @SerialName("support_rotate")
    val supportRotate: Boolean = false,
    @SerialName("hardware_type")
    val hardwareType: String = "",
) {
    /**
     * Prints the same snake_case names used as the JSON keys.
     */
    override fun toString(): String =
        "SupportDevice(device_model=$deviceModel, did_obtain_method=$didObtainMethod, " +
            "support_rotate=$supportRotate, hardware_type=$hardwareType)"
}
