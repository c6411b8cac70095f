/*
 * Result of the prepare_blob_for_oss call, giving the blob key, object name and bucket. A missing
 * field decodes as empty.
 */
package com.dorsazo.server.report

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.server.report.ApiReport.PrepareBlobRst")
data class PrepareBlobRst(@SerialName("blob_key") val blobKey: String = "",
                          @SerialName("object_str") val objectStr: String = "",
                          @SerialName("bucket") val bucket: String = "")
