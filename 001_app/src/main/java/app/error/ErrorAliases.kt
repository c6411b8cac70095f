package app.error

// The serialization error of kotlinx.serialization, under the name the callers use.
typealias NoEnvJsonException = kotlinx.serialization.SerializationException

// "An unknown field for index N" (kotlinx.serialization keeps its own class internal).
typealias d_2 = UnknownFieldException
