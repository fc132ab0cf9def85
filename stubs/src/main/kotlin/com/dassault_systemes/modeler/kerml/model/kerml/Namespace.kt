/*
 * Plain stand-in of the host's SysML v2 plug-in: the KerML Namespace type (an element that
 * owns named members: root namespaces, packages, definitions and usages).
 */
package com.dassault_systemes.modeler.kerml.model.kerml

/** A KerML namespace: an [Element] whose `ownedMember` lists the elements it owns. */
interface Namespace : Element
