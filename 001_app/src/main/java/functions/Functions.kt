package functions

// Short names used by the task and callback classes for the Kotlin function types. Java files use
// kotlin.jvm.functions.FunctionN directly.
typealias Producer = () -> Any?
typealias BuilderAction = (Any?) -> Any?
typealias Function2 = (Any?, Any?) -> Any?
typealias Function3 = (Any?, Any?, Any?) -> Any?
typealias Function4 = (Any?, Any?, Any?, Any?) -> Any?
typealias Function5 = (Any?, Any?, Any?, Any?, Any?) -> Any?
