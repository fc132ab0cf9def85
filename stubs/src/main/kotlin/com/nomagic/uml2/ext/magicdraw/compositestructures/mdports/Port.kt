/*
 * Plain stand-in of the host tool's API (not the host itself): the UML port metaclass.
 */
package com.nomagic.uml2.ext.magicdraw.compositestructures.mdports

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

/** A port of a class (a property; a SysML proxy port when «ProxyPort» is applied). */
open class Port : Property()
