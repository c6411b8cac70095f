package app.recovery

import com.dorsazo.recovery.RecoveryRecord
import kotlinx.serialization.KSerializer

/**
 * Serializer for RecoveryRecord: the four elements time, reason, method, size, each optional.
 * RecoveryRecord is @Serializable, so this is the serializer the plugin generates for it.
 */
object RecoveryRecordSerializer : KSerializer<RecoveryRecord> by RecoveryRecord.serializer()
