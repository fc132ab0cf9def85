/*
 * Plain stand-in of the host's SysML v2 plug-in: the metamodel of its model elements, a small
 * dynamic EMF package (Namespace, Package, PartDefinition, PartUsage) with the features the
 * plug-in reads: elementId, declaredName, name, qualifiedName, ownedElement, ownedMember and a
 * part usage's definition. name, qualifiedName and ownedMember are derived; the package's
 * factory makes every element a [NamespaceImpl], so it is a KerML Namespace and a ModelElement.
 */
package com.dassault_systemes.modeler.kerml.model.impl

import com.dassault_systemes.modeler.kerml.model.kerml.Element
import com.dassault_systemes.modeler.kerml.model.kerml.Namespace
import org.eclipse.emf.common.util.ECollections
import org.eclipse.emf.common.util.EList
import org.eclipse.emf.ecore.EAttribute
import org.eclipse.emf.ecore.EClass
import org.eclipse.emf.ecore.EObject
import org.eclipse.emf.ecore.EPackage
import org.eclipse.emf.ecore.EReference
import org.eclipse.emf.ecore.EStructuralFeature
import org.eclipse.emf.ecore.ETypedElement
import org.eclipse.emf.ecore.EcoreFactory
import org.eclipse.emf.ecore.EcorePackage
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl
import org.eclipse.emf.ecore.impl.EFactoryImpl
import java.util.UUID

/** The stand-in's SysML v2 metamodel, built once as a dynamic EMF package. */
object SysmlMetamodel {

    private val ecore = EcoreFactory.eINSTANCE

    /** The EMF package holding the metaclasses below. */
    val ePackage: EPackage = ecore.createEPackage().apply {
        name = "sysml"
        nsPrefix = "sysml"
        nsURI = "urn:standin:sysml"
    }

    /** Abstract root metaclass of every element. */
    val element: EClass = eClass("Element", abstract = true)

    /** Metaclass of the elements that own members (a root namespace is one). */
    val namespace: EClass = eClass("Namespace", abstract = false, element)

    /** `package P { … }` */
    val packageClass: EClass = eClass("Package", abstract = false, namespace)

    /** `part def A { … }` */
    val partDefinition: EClass = eClass("PartDefinition", abstract = false, namespace)

    /** `part a : A { … }` */
    val partUsage: EClass = eClass("PartUsage", abstract = false, namespace)

    /** The element's unique id (also its host id). */
    val elementId: EAttribute = attribute(element, "elementId", derived = false)

    /** The name the text declares (null for a root namespace). */
    val declaredName: EAttribute = attribute(element, "declaredName", derived = false)

    /** Derived: the declared name. */
    val name: EAttribute = attribute(element, "name", derived = true)

    /** Derived: the names from the top-level member down, joined with `::` (null for a root). */
    val qualifiedName: EAttribute = attribute(element, "qualifiedName", derived = true)

    /** The elements this element owns (containment). */
    val ownedElement: EReference = reference(element, "ownedElement", element, many = true, containment = true, derived = false)

    /** Derived: the members a namespace owns (here, all of its owned elements). */
    val ownedMember: EReference = reference(namespace, "ownedMember", element, many = true, containment = false, derived = true)

    /** The part definition typing a part usage (`part a : A`). */
    val definition: EReference = reference(partUsage, "definition", partDefinition, many = false, containment = false, derived = false)

    init {
        ePackage.eFactoryInstance = object : EFactoryImpl() {
            override fun basicCreate(eClass: EClass): EObject = NamespaceImpl(eClass)
        }
    }

    /** Creates an element of [eClass] with a fresh id and the [name] given (null for none). */
    fun create(eClass: EClass, name: String?): NamespaceImpl =
        (ePackage.eFactoryInstance.create(eClass) as NamespaceImpl).apply {
            eSet(elementId, UUID.randomUUID().toString())
            eSet(declaredName, name)
        }

    private fun eClass(name: String, abstract: Boolean, vararg supers: EClass): EClass =
        ecore.createEClass().also {
            it.name = name
            it.isAbstract = abstract
            it.eSuperTypes.addAll(supers)
            ePackage.eClassifiers.add(it)
        }

    private fun attribute(owner: EClass, name: String, derived: Boolean): EAttribute =
        ecore.createEAttribute().also {
            it.name = name
            it.eType = EcorePackage.Literals.ESTRING
            derive(it, derived)
            owner.eStructuralFeatures.add(it)
        }

    private fun reference(
        owner: EClass, name: String, type: EClass, many: Boolean, containment: Boolean, derived: Boolean,
    ): EReference =
        ecore.createEReference().also {
            it.name = name
            it.eType = type
            it.isContainment = containment
            if (many) it.upperBound = ETypedElement.UNBOUNDED_MULTIPLICITY
            derive(it, derived)
            owner.eStructuralFeatures.add(it)
        }

    private fun derive(feature: EStructuralFeature, derived: Boolean) {
        if (!derived) return
        feature.isDerived = true
        feature.isTransient = true
        feature.isVolatile = true
        feature.isChangeable = false
    }
}

/** A SysML v2 element of the stand-in: a dynamic EMF object answering the derived features. */
open class ElementImpl(eClass: EClass) : DynamicEObjectImpl(eClass), Element {

    /** The declared name, or null. */
    val declared: String? get() = eGet(SysmlMetamodel.declaredName) as String?

    /** The owned elements (the containment list, editable). */
    @Suppress("UNCHECKED_CAST")
    val members: EList<NamespaceImpl> get() = eGet(SysmlMetamodel.ownedElement) as EList<NamespaceImpl>

    /** The owning element, or null for a root namespace. */
    val ownerElement: NamespaceImpl? get() = eContainer() as? NamespaceImpl

    /** Computes the derived features (name, qualifiedName, ownedMember); the rest are stored. */
    override fun eGet(eFeature: EStructuralFeature, resolve: Boolean, coreType: Boolean): Any? = when (eFeature) {
        SysmlMetamodel.name -> declared
        SysmlMetamodel.qualifiedName -> qualifiedName()
        SysmlMetamodel.ownedMember -> ECollections.unmodifiableEList(members)
        else -> super.eGet(eFeature, resolve, coreType)
    }

    /** The qualified name: the owner's qualified name, `::`, this element's (quoted) name. */
    fun qualifiedName(): String? {
        val own = declared ?: return null
        val owner = ownerElement ?: return null
        if (owner.ownerElement == null) return quoteName(own)
        return owner.qualifiedName()?.let { "$it::${quoteName(own)}" }
    }

    /** The host id: the element id. */
    override fun getID(): String = eGet(SysmlMetamodel.elementId) as String

    /** The type and the name, e.g. "Part Definition Engine". */
    override fun getHumanName(): String = listOfNotNull(getHumanType(), declared).joinToString(" ")

    /** The metaclass in words, e.g. "Part Usage". */
    override fun getHumanType(): String = eClass().name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")

    override fun toString(): String = "${getHumanType()} ${qualifiedName() ?: "(root)"} [${getID()}]"

    companion object {
        private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /** [name] as the text writes it: plain when it is an identifier, else quoted `'…'`. */
        fun quoteName(name: String): String =
            if (identifier.matches(name) && name !in KEYWORDS) name
            else "'" + name.replace("\\", "\\\\").replace("'", "\\'") + "'"

        /** The words of the textual subset, quoted when used as names. */
        val KEYWORDS = setOf("package", "part", "def")
    }
}

/** A SysML v2 element that owns members (every element of the stand-in's subset). */
class NamespaceImpl(eClass: EClass) : ElementImpl(eClass), Namespace
