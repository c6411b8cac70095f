package app.core

import kotlinx.serialization.KSerializer

/**
 * The serializer of VerfiyRecord (every field optional, defaults left out), as the
 * serialization plugin generates it for the class.
 */
object VerifyRecordSerializer : KSerializer<VerfiyRecord> by VerfiyRecord.serializer()
