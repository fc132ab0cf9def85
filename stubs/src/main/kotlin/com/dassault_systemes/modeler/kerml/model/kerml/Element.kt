/*
 * Plain stand-in of the host's SysML v2 plug-in: the KerML Element type, the type the
 * simulation's run entry takes.
 */
package com.dassault_systemes.modeler.kerml.model.kerml

import com.dassault_systemes.modeler.foundation.model.ModelElement

/** A KerML element (every element of the stand-in's SysML v2 model is one). */
interface Element : ModelElement
