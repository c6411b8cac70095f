/*
 * Looks up Throwable.addSuppressed by reflection once, when the companion object is first loaded,
 * and exposes it as a static field, which stays null when no matching method is found.
 */
package util.reflect

import java.lang.reflect.Method

abstract class ThrowableSuppression {
    companion object {
        @JvmField
        val addSuppressedMethod: Method?

        init {
            var addSuppressedMethod: Method? = null
            // Class.methods lists public methods, including inherited ones. A match must be named
            // addSuppressed and take exactly one Throwable parameter, and overloads with any other
            // parameter list are passed over.
            val throwableMethods = Throwable::class.java.methods
            val methodCount = throwableMethods.size
            var index = 0
            while (true) {
                if (index >= methodCount) {
                    addSuppressedMethod = null
                    break
                }

                val throwableMethod = throwableMethods[index]
                if (throwableMethod.name == "addSuppressed") {
                    val parameterTypeList = throwableMethod.parameterTypes
                    val onlyParameterType = if (parameterTypeList.size == 1) parameterTypeList[0] else null
                    if (onlyParameterType == Throwable::class.java) {
                        addSuppressedMethod = throwableMethod
                        break
                    }
                }

                ++index
            }

            // Looks up getSuppressed without keeping the result
            var lookupIndex = 0
            while (lookupIndex < throwableMethods.size) {
                if (throwableMethods[lookupIndex].name == "getSuppressed") {
                    break
                }

                ++lookupIndex
            }

            // The field is assigned only here, so it is null exactly when the scan above reached
            // the end without a match.
            this.addSuppressedMethod = addSuppressedMethod

        }
    }
}
