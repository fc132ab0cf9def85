/*
 * Plain stand-in of the host tool's API (not the host itself): the UML interface metaclass.
 */
package com.nomagic.uml2.ext.magicdraw.classes.mdinterfaces

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier

/** A UML interface. */
open class Interface : Classifier()
