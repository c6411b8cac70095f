package descriptors

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind

// The library's own helpers for this (CachedNames, compactArray, toStringImpl) are internal to
// kotlinx.serialization, so their public equivalents are used below.
private fun List<SerialDescriptor>?.compactArray(): Array<SerialDescriptor> =
        if (this.isNullOrEmpty()) emptyArray() else this.toTypedArray()

@OptIn(SealedSerializationApi::class, ExperimentalSerializationApi::class)
class GeneratedSerialDescriptor(
        override val serialName: String,
        override val kind: SerialKind,
        override val elementsCount: Int,
        typeParameters: List<SerialDescriptor>?,
        builder: SerialDescriptorBuilder
) : SerialDescriptor {
    /**
     * Every builder list is indexed the same way, so position i in each array below describes the
     * same element.
     */
    private val elementNames: HashSet<String> = builder.elementNames.toHashSet()
    private val elementNamesStringArray: Array<String> = builder.elementNames.toTypedArray()
    private val elementDescriptorsArray: Array<SerialDescriptor> = builder.elementDescriptors.compactArray()
    private val elementAnnotationsArray: Array<List<Annotation>> = builder.elementAnnotations.toTypedArray()
    private val elementOptionals: BooleanArray = builder.elementOptionals.toBooleanArray()
    /**
     * Maps each element name to its position. If names repeated, the later index would win, but
     * the builder rejects duplicates.
     */
    private val elementNamesIndices: Map<String, Int> = elementNamesStringArray.withIndex().map { it.value to it.index }.toMap()
    private val typeParametersDescriptorsArray: Array<SerialDescriptor> = typeParameters.compactArray()
    /**
     * Built once, on the first hashCode call. It folds serialName, then each element's serialName
     * in order, then kind.
     */
    private val hashCodeLazy: Lazy<Int> = lazy {
        elementDescriptorsArray.fold<SerialDescriptor, Int>(
                17 * 31 + serialName.hashCode(),
                { acc: Int, element: SerialDescriptor -> acc * 31 + element.serialName.hashCode() }) * 31 + kind.hashCode()
    }

    override val annotations: List<Annotation>
        get() = emptyList()

    val serialNames: Set<String>
        get() = elementNames

    override val isNullable: Boolean
        get() = false

    override val isInline: Boolean
        get() = false

    override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotationsArray[index]

    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptorsArray[index]

    // -3 marks a name that no element has
    override fun getElementIndex(name: String): Int = elementNamesIndices[name] ?: -3

    override fun getElementName(index: Int): String = elementNamesStringArray[index]

    override fun isElementOptional(index: Int): Boolean = elementOptionals[index]

    /**
     * Compares serial name, kind, type parameters, element count, and each element's serial name and
     * kind. Element names, annotations and optional flags are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is GeneratedSerialDescriptor) return false
        if (this.serialName != other.serialName) return false
        if (this.kind != other.kind) return false
        if (!this.typeParametersDescriptorsArray.contentEquals(other.typeParametersDescriptorsArray)) return false
        if (this.elementsCount != other.elementsCount) return false
        for (index in 0 until elementsCount) {
            // The other side is read through getElementDescriptor, so only its public view is
            // compared.
            if (this.elementDescriptorsArray[index].serialName != other.getElementDescriptor(index).serialName) return false
            if (this.elementDescriptorsArray[index].kind != other.getElementDescriptor(index).kind) return false
        }
        return true
    }

    override fun hashCode(): Int = hashCodeLazy.value

    override fun toString(): String =
            (0 until elementsCount).joinToString(", ", "$serialName(", ")") {
                getElementName(it) + ": " + getElementDescriptor(it).serialName
            }
}
