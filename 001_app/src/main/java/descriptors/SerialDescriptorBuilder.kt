package descriptors

import kotlinx.serialization.descriptors.SerialDescriptor

public class SerialDescriptorBuilder constructor(val serialName: String) {

    val elementNames: ArrayList<String> = ArrayList()
    val elementNameSet: HashSet<String> = HashSet()
    val elementDescriptors: ArrayList<SerialDescriptor> = ArrayList()
    val elementAnnotations: ArrayList<List<Annotation>> = ArrayList()
    val elementOptionals: ArrayList<Boolean> = ArrayList()

    fun addElement(name: String, descriptor: SerialDescriptor) {
        // A duplicate name throws before any list changes, so the element lists always stay
        // aligned by index.
        require(this.elementNameSet.add(name)) { "Element with name '$name' is already registered in ${this.serialName}" }
        this.elementNames.add(name)
        this.elementDescriptors.add(descriptor)
        // A new element starts with no annotations and is not optional.
        this.elementAnnotations.add(emptyList())
        this.elementOptionals.add(false)
    }

}
