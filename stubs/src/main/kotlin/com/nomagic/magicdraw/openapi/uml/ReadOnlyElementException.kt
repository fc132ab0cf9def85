/*
 * Plain stand-in of the host tool's API (not the host itself): thrown when a read-only element
 * would be changed or removed.
 */
package com.nomagic.magicdraw.openapi.uml

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/** [element] is read-only (e.g. it belongs to a read-only profile). */
class ReadOnlyElementException(val element: Element) : Exception("Element is read-only: ${element.getHumanName()}")
