/*
 * Plain stand-in of the host tool's API (not the host itself): the kernel metaclasses of the UML
 * model (named elements, namespaces, packages, types, classifiers, classes, typed elements,
 * properties, relationships and diagrams). Every setter records an undo/redo step.
 */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel

import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.nomagic.magicdraw.sysml.util.SysMLProfile

/** An element with a name. */
open class NamedElement : Element() {
    /** The element's name ("" when unnamed). */
    var name: String by recorded("")

    /** The names of the named owners and of this element, joined by "::". */
    val qualifiedName: String
        get() = generateSequence(this as Element) { it.owner }
            .mapNotNull { (it as? NamedElement)?.name?.takeIf { n -> n.isNotEmpty() } }
            .toList().asReversed().joinToString("::")

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        if (name.isNotEmpty()) out("name", name)
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "name") name = value else super.loadAttribute(key, value, ref)
    }
}

/** A named element that owns named members. */
open class Namespace : NamedElement() {
    /** The owned named elements. */
    val ownedMember: Collection<NamedElement>
        get() = ownedElement.filterIsInstance<NamedElement>()
}

/** A package. */
open class Package : Namespace() {
    /** The directly nested packages (profiles and models included). */
    val nestedPackage: Collection<Package>
        get() = ownedElement.filterIsInstance<Package>()

    /** The stereotypes owned directly by this package. */
    val ownedStereotype: Collection<Stereotype>
        get() = ownedElement.filterIsInstance<Stereotype>()
}

/** A type (stand-in simplification: a namespace, so that every classifier is one). */
open class Type : Namespace()

/** A classifier: a type with generalizations. */
open class Classifier : Type() {
    /** The classifiers this one specialises (from its owned generalizations). */
    val general: Collection<Classifier>
        get() = ownedElement.filterIsInstance<Generalization>().mapNotNull { it.general }
}

/** A UML class (a SysML block when «Block» is applied). */
open class Class : Classifier() {
    /** The owned attributes, ports included. */
    val ownedAttribute: List<Property>
        get() = ownedElement.filterIsInstance<Property>()
}

/** An element with a type. */
open class TypedElement : NamedElement() {
    /** The element's type, or null when untyped. */
    var type: Type? by recorded(null)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        type?.let { out("type", it.getID()) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "type") type = ref(value) as? Type else super.loadAttribute(key, value, ref)
    }
}

/** A property (a SysML part, value or flow property); ports are properties too. */
open class Property : TypedElement() {
    /** Upper multiplicity bound (-1: unlimited). */
    var upper: Int by recorded(1)

    /** Lower multiplicity bound. */
    var lower: Int by recorded(1)

    /** The connector ends that name this property as their partWithPort. */
    fun get_connectorEndOfPartWithPort(): Collection<ConnectorEnd> =
        project?.allElements()?.filterIsInstance<ConnectorEnd>()?.filter { it.partWithPort === this }.orEmpty()

    /** "Part Property" for a non-port property typed by a «Block», else as for any element. */
    override fun getHumanType(): String {
        if (this !is Port && appliedStereotype.isEmpty()) {
            val block = project?.let { SysMLProfile.getInstance(it).block() }
            if (block != null && block.`is`(type)) return "Part Property"
        }
        return super.getHumanType()
    }

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        if (upper != 1) out("upper", upper.toString())
        if (lower != 1) out("lower", lower.toString())
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        when (key) {
            "upper" -> upper = value.toInt()
            "lower" -> lower = value.toInt()
            else -> super.loadAttribute(key, value, ref)
        }
    }
}

/** A relationship between model elements. */
abstract class Relationship : Element() {
    /** The elements this relationship relates. */
    abstract val relatedElement: Collection<Element>
}

/** A generalization, owned by the specific classifier and pointing at the general one. */
open class Generalization : Relationship() {
    /** The more general classifier. */
    var general: Classifier? by recorded(null)

    /** The specialising classifier (the owner). */
    val specific: Classifier?
        get() = owner as? Classifier

    override val relatedElement: Collection<Element>
        get() = listOfNotNull(specific, general)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        general?.let { out("general", it.getID()) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "general") general = ref(value) as? Classifier else super.loadAttribute(key, value, ref)
    }
}

/** An association between the types of its member ends. */
open class Association : Relationship() {
    /** The properties at the ends of the association. */
    val memberEnd: MutableList<Property> = RecordedList(this)

    override val relatedElement: Collection<Element>
        get() = memberEnd.mapNotNull { it.type }

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        if (memberEnd.isNotEmpty()) out("memberEnd", memberEnd.joinToString(",") { it.getID() })
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "memberEnd") ids(value).mapNotNull { ref(it) as? Property }.forEach { memberEnd.add(it) }
        else super.loadAttribute(key, value, ref)
    }
}

/** A diagram of the model; its symbols live in the diagram's presentation element. */
open class Diagram : NamedElement() {
    /** The diagram type, e.g. "SysML Internal Block Diagram". */
    var typeName: String by recorded("")

    /** The type name without its "SysML " prefix, e.g. "Internal Block Diagram". */
    override fun getHumanType(): String = typeName.removePrefix("SysML ").ifEmpty { "Diagram" }

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        out("typeName", typeName)
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "typeName") typeName = value else super.loadAttribute(key, value, ref)
    }
}
