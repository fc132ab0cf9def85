/*
 * Plain stand-in of the host tool's API (not the host itself): the list of model metaclasses the
 * stand-in knows, used to find subtypes and to recreate elements when a project file is loaded.
 */
package com.nomagic.magicdraw.uml

import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdmodels.Model
import com.nomagic.uml2.ext.magicdraw.classes.mdinterfaces.Interface
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Association
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Comment
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Generalization
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Image
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile
import com.nomagic.uml2.ext.magicdraw.mdprofiles.ProfileApplication
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition

/** The concrete metaclasses of the stand-in's model. */
object ClassTypes {
    /** Constructors of the concrete metaclasses, by simple name (the project file names them so). */
    internal val constructors: Map<String, () -> Element> = linkedMapOf(
        "Model" to ::Model, "Package" to ::Package, "Profile" to ::Profile, "Stereotype" to ::Stereotype,
        "ProfileApplication" to ::ProfileApplication, "Image" to ::Image, "Class" to ::Class,
        "Interface" to ::Interface, "Signal" to ::Signal, "Association" to ::Association,
        "Generalization" to ::Generalization, "Property" to ::Property, "Port" to ::Port,
        "Connector" to ::Connector, "ConnectorEnd" to ::ConnectorEnd, "Comment" to ::Comment,
        "Diagram" to ::Diagram, "StateMachine" to ::StateMachine, "Region" to ::Region, "State" to ::State,
        "Pseudostate" to ::Pseudostate, "Transition" to ::Transition,
        "Trigger" to ::Trigger, "SendSignalAction" to ::SendSignalAction,
    )

    private val metaclasses: List<java.lang.Class<out Element>> by lazy {
        constructors.values.map { it()::class.java }
    }

    /** [type] and every known metaclass that specialises it. */
    @JvmStatic
    fun getSubtypesArray(type: java.lang.Class<*>): Array<java.lang.Class<*>> =
        (listOf(type) + metaclasses.filter { type.isAssignableFrom(it) && it != type }).toTypedArray()
}
