package app.core

import kotlinx.serialization.KSerializer

/** The serializer of CheckRst (absent fields decode as empty strings), as the plugin generates it. */
object CheckRstSerializer : KSerializer<CheckRst> by CheckRst.serializer()
