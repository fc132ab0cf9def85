/*
 * Plain stand-in of the host's SysML v2 plug-in: the common type of its model elements.
 * A SysML v2 element is an EMF object (its features are read with eClass/eGet) and a host
 * element (it has an id, a human name and a human type, and a project finds it by id).
 */
package com.dassault_systemes.modeler.foundation.model

import com.nomagic.magicdraw.uml.BaseElement
import org.eclipse.emf.ecore.EObject

/** A SysML v2 model element: an EMF object that is also a host [BaseElement]. */
interface ModelElement : EObject, BaseElement
