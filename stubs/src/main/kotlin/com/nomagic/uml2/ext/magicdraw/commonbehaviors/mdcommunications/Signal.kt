/*
 * Plain stand-in of the host tool's API (not the host itself): signals and triggers.
 */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.RecordedList
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/** A signal. */
open class Signal : Classifier()

/** A trigger of a transition, listening on ports. */
open class Trigger : NamedElement() {
    /** The ports the trigger listens on (a mutable, recorded list). */
    val port: MutableList<Port> = RecordedList(this)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        if (port.isNotEmpty()) out("port", port.joinToString(",") { it.getID() })
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "port") value.split(',').mapNotNull { ref(it) as? Port }.forEach { port.add(it) }
        else super.loadAttribute(key, value, ref)
    }
}
