/*
 * Plain stand-in of the host tool's API (not the host itself): the UML model metaclass, the root
 * package of a project.
 */
package com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdmodels

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package

/** A model: the top package of a project. */
open class Model : Package()
