/*
 * Plain stand-in of the host tool's API (not the host itself): state machines, their regions,
 * vertices (states, pseudostates) and transitions.
 */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Namespace
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.recorded

/** A state machine (a behavior, hence a class); it owns its regions. */
open class StateMachine : Class() {
    /** The owned regions. */
    val region: List<Region>
        get() = ownedElement.filterIsInstance<Region>()
}

/** A region of a state machine or of a composite state; it owns vertices and transitions. */
open class Region : Namespace() {
    /** The owned states and pseudostates. */
    val subvertex: List<Vertex>
        get() = ownedElement.filterIsInstance<Vertex>()
}

/** A node of a state machine graph. */
open class Vertex : NamedElement() {
    /** The region that owns this vertex. */
    val container: Region?
        get() = owner as? Region

    /** Transitions leaving this vertex. */
    val outgoing: List<Transition>
        get() = project?.allElements()?.filterIsInstance<Transition>()?.filter { it.source === this }.orEmpty()

    /** Transitions entering this vertex. */
    val incoming: List<Transition>
        get() = project?.allElements()?.filterIsInstance<Transition>()?.filter { it.target === this }.orEmpty()
}

/** A state; composite when it owns regions. */
open class State : Vertex() {
    /** The owned regions. */
    val region: List<Region>
        get() = ownedElement.filterIsInstance<Region>()
}

/** The kinds of pseudostates. */
enum class PseudostateKindEnum { INITIAL, DEEP_HISTORY, SHALLOW_HISTORY, JOIN, FORK, JUNCTION, CHOICE, ENTRY_POINT, EXIT_POINT, TERMINATE }

/** A pseudostate (initial, choice, fork ...). */
open class Pseudostate : Vertex() {
    /** The pseudostate's kind. */
    var kind: PseudostateKindEnum by recorded(PseudostateKindEnum.INITIAL)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        out("kind", kind.name)
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "kind") kind = PseudostateKindEnum.valueOf(value) else super.loadAttribute(key, value, ref)
    }
}

/** A transition between two vertices, owned by a region. */
open class Transition : NamedElement() {
    /** The vertex the transition leaves. */
    var source: Vertex? by recorded(null)

    /** The vertex the transition enters. */
    var target: Vertex? by recorded(null)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        source?.let { out("source", it.getID()) }
        target?.let { out("target", it.getID()) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        when (key) {
            "source" -> source = ref(value) as? Vertex
            "target" -> target = ref(value) as? Vertex
            else -> super.loadAttribute(key, value, ref)
        }
    }
}
