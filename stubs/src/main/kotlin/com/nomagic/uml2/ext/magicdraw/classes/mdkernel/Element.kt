/*
 * Plain stand-in of the host tool's API (not the host itself): the root of the UML model
 * hierarchy. An element knows its project, id, owner and owned elements, applied stereotypes with
 * their tag values, and records every change as an undo/redo step of the project's open session.
 */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Image
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import java.util.Collections
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A model element. */
open class Element : BaseElement {
    /** The project the element was created in (set by the elements factory). */
    internal var project: Project? = null
    internal var elementId: String = ""
    private var ownerRef: Element? = null
    private val owned = ArrayList<Element>()
    private var invalid = false
    internal var readOnly = false
    private val stereotypes = ArrayList<Stereotype>()
    private val tags = LinkedHashMap<Stereotype, LinkedHashMap<String, List<Any?>>>()

    /** The custom image shown for this element (see ElementImageHelper). */
    internal var customImage: Image? by recorded(null)

    override fun getID(): String = elementId

    /** The owning element, or null for a root or a detached element; setting it moves the element. */
    var owner: Element?
        get() = ownerRef
        set(value) = moveTo(value, -1)

    /** The directly owned elements, in order (a live read-only view). */
    val ownedElement: Collection<Element>
        get() = Collections.unmodifiableList(owned)

    /** The owned comments. */
    val ownedComment: Collection<Comment>
        get() = owned.filterIsInstance<Comment>()

    /** True once the element was removed from the model (or its creation undone). */
    val isInvalid: Boolean
        get() = invalid

    /** False for elements of read-only modules (e.g. the SysML profile) and their contents. */
    val isEditable: Boolean
        get() = !invalid && generateSequence(this) { it.ownerRef }.none { it.readOnly }

    /** The stereotypes applied to this element, in application order. */
    val appliedStereotype: List<Stereotype>
        get() = Collections.unmodifiableList(stereotypes)

    /** The metaclass of this element. */
    val classType: java.lang.Class<*>
        get() = javaClass

    override fun getHumanType(): String =
        stereotypes.firstOrNull()?.let { splitWords(it.name) } ?: splitWords(classType.simpleName)

    /** Property form of [getHumanType]. */
    val humanType: String
        @JvmName("humanTypeProperty") get() = getHumanType()

    override fun getHumanName(): String {
        val name = (this as? NamedElement)?.name
        return if (name.isNullOrEmpty()) getHumanType() else "${getHumanType()} $name"
    }

    /** Property form of [getHumanName]. */
    val humanName: String
        @JvmName("humanNameProperty") get() = getHumanName()

    /** The relationships (generalizations, associations, profile applications ...) that relate this element. */
    fun get_relationshipOfRelatedElement(): Collection<Relationship> =
        project?.allElements()?.filterIsInstance<Relationship>()?.filter { this in it.relatedElement }.orEmpty()

    override fun toString(): String = "${getHumanName()} [${getID()}]"

    // ---- stand-in internals used by the other stand-in classes ----

    /** This element followed by all its descendants, depth first. */
    internal fun selfAndDescendants(): List<Element> {
        val out = ArrayList<Element>()
        fun walk(e: Element) {
            out.add(e)
            e.owned.forEach(::walk)
        }
        walk(this)
        return out
    }

    /** Records one undo/redo step in the project's open session (and marks the project dirty). */
    internal fun record(undo: () -> Unit, redo: () -> Unit) {
        project?.getCommandHistory()?.record(undo, redo)
    }

    /** Moves the element under [newOwner] at [index] (-1: at the end), recording the move. */
    internal fun moveTo(newOwner: Element?, index: Int) {
        val old = ownerRef
        if (old === newOwner) return
        require(newOwner == null || generateSequence(newOwner) { it.ownerRef }.none { it === this }) {
            "An element cannot be owned by itself or its descendant"
        }
        val oldIndex = old?.owned?.indexOf(this) ?: -1
        attach(newOwner, index)
        record({ attach(old, oldIndex) }, { attach(newOwner, index) })
    }

    private fun attach(newOwner: Element?, index: Int) {
        ownerRef?.owned?.remove(this)
        ownerRef = newOwner
        if (newOwner != null) {
            if (index in 0..newOwner.owned.size) newOwner.owned.add(index, this) else newOwner.owned.add(this)
        }
    }

    /** Marks this element and its descendants invalid (removed) or valid again, recording it. */
    internal fun setInvalid(value: Boolean) {
        val all = selfAndDescendants().filter { it.invalid != value }
        all.forEach { it.invalid = value }
        record({ all.forEach { it.invalid = !value } }, { all.forEach { it.invalid = value } })
    }

    /** Sets only this element's removed flag, without recording (undo/redo of its creation). */
    internal fun setInvalidFlag(value: Boolean) {
        invalid = value
    }

    /** Applies [stereotype] (once), recording it. */
    internal fun applyStereotype(stereotype: Stereotype) {
        if (stereotype in stereotypes) return
        stereotypes.add(stereotype)
        record({ stereotypes.remove(stereotype) }, { stereotypes.add(stereotype) })
    }

    /** The values of tag [tag] of the applied [stereotype] (empty when never set). */
    internal fun tagValue(stereotype: Stereotype, tag: String): List<Any?> = tags[stereotype]?.get(tag).orEmpty()

    /** Sets the values of tag [tag] of [stereotype], recording it. */
    internal fun setTagValue(stereotype: Stereotype, tag: String, values: List<Any?>) {
        val old = tags[stereotype]?.get(tag)
        val new = values.toList()
        fun put(v: List<Any?>?) {
            if (v == null) tags[stereotype]?.remove(tag) else tags.getOrPut(stereotype) { LinkedHashMap() }[tag] = v
        }
        put(new)
        record({ put(old) }, { put(new) })
    }

    /** All tag values, by stereotype and tag name (for the project file). */
    internal fun allTagValues(): Map<Stereotype, Map<String, List<Any?>>> = tags

    /** Writes the element's own attributes as key/value text pairs (for the project file). */
    internal open fun saveAttributes(out: (String, String) -> Unit) {
        if (readOnly) out("readOnly", "true")
        customImage?.let { out("customImage", it.getID()) }
    }

    /** Reads one attribute written by [saveAttributes]; [ref] resolves an element id. */
    internal open fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        when (key) {
            "readOnly" -> readOnly = value == "true"
            "customImage" -> customImage = ref(value) as? Image
        }
    }

    internal companion object {
        /** "InterfaceBlock" -> "Interface Block". */
        fun splitWords(name: String): String =
            name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")

        /** Splits a saved id list. */
        fun ids(value: String): List<String> = value.split(',').filter { it.isNotEmpty() }
    }
}

/** A comment owned by an element. */
open class Comment : Element() {
    /** The comment's text. */
    var body: String? by recorded(null)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        body?.let { out("body", it) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "body") body = value else super.loadAttribute(key, value, ref)
    }
}

/** A property of an element whose changes are recorded as undo/redo steps. */
internal class Recorded<T>(private var value: T) : ReadWriteProperty<Element, T> {
    override fun getValue(thisRef: Element, property: KProperty<*>): T = value

    override fun setValue(thisRef: Element, property: KProperty<*>, value: T) {
        val old = this.value
        if (old === value || old == value) return
        this.value = value
        thisRef.record({ this.value = old }, { this.value = value })
    }
}

/** A recorded element property starting at [initial]. */
internal fun <T> recorded(initial: T): Recorded<T> = Recorded(initial)

/** A list held by [element] whose changes are recorded as undo/redo steps. */
internal class RecordedList<T>(private val element: Element) : AbstractMutableList<T>() {
    private val items = ArrayList<T>()

    override val size: Int get() = items.size

    override fun get(index: Int): T = items[index]

    override fun add(index: Int, element: T) {
        items.add(index, element)
        this.element.record({ items.removeAt(index) }, { items.add(index, element) })
    }

    override fun removeAt(index: Int): T {
        val old = items.removeAt(index)
        element.record({ items.add(index, old) }, { items.removeAt(index) })
        return old
    }

    override fun set(index: Int, element: T): T {
        val old = items.set(index, element)
        this.element.record({ items[index] = old }, { items[index] = element })
        return old
    }
}
