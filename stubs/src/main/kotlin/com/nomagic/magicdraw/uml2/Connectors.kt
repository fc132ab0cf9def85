/*
 * Plain stand-in of the host tool's API (not the host itself): connector queries.
 */
package com.nomagic.magicdraw.uml2

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd

/** Connector helpers. */
object Connectors {
    /** The live connectors with an end whose role or partWithPort is [element]. */
    @JvmStatic
    fun collectConnectors(element: Element): Collection<Connector> {
        val project = Project.getProject(element) ?: return emptyList()
        return project.allElements().filterIsInstance<ConnectorEnd>()
            .filter { it.role === element || it.partWithPort === element }
            .mapNotNull { it.owner as? Connector }
            .distinct()
    }
}
