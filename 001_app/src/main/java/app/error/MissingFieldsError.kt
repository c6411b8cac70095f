package app.error

import kotlinx.serialization.SerializationException

/**
 * 解析JSON时缺少必要字段的异常
 */
class MissingFieldsError(
    val missingFields: ArrayList<Any?>, message: String?, cause: MissingFieldsError?
) : SerializationException(message, cause)
