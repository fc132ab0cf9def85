/*
 * Plain stand-in of the host tool's API (not the host itself): connectors and their ends.
 */
package com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.recorded

/** A connector between parts and ports, owned by a class; it owns its two ends. */
open class Connector : NamedElement() {
    /** The connector's ends, in order. */
    val end: List<ConnectorEnd>
        get() = ownedElement.filterIsInstance<ConnectorEnd>()
}

/** One end of a connector. */
open class ConnectorEnd : Element() {
    /** The part or port this end attaches to. */
    var role: Property? by recorded(null)

    /** The part through which [role] (a port of the part's type) is reached, or null. */
    var partWithPort: Property? by recorded(null)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        role?.let { out("role", it.getID()) }
        partWithPort?.let { out("partWithPort", it.getID()) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        when (key) {
            "role" -> role = ref(value) as? Property
            "partWithPort" -> partWithPort = ref(value) as? Property
            else -> super.loadAttribute(key, value, ref)
        }
    }
}
