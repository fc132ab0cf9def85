/*
 * Plain stand-in of the host tool's API (not the host itself): creates model elements inside a
 * project. A created element gets a new id, is registered in the project and has no owner yet;
 * its creation is an undo/redo step of the open session.
 */
package com.nomagic.uml2.impl

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Generalization
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Image
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile
import com.nomagic.uml2.ext.magicdraw.mdprofiles.ProfileApplication
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition

/** The element factory of one project (`project.elementsFactory`). */
class ElementsFactory internal constructor(private val project: Project) {
    private fun <T : Element> created(element: T): T = project.registerCreated(element)

    /** A new package. */
    fun createPackageInstance(): Package = created(Package())

    /** A new profile. */
    fun createProfileInstance(): Profile = created(Profile())

    /** A new stereotype. */
    fun createStereotypeInstance(): Stereotype = created(Stereotype())

    /** A new profile application. */
    fun createProfileApplicationInstance(): ProfileApplication = created(ProfileApplication())

    /** A new image. */
    fun createImageInstance(): Image = created(Image())

    /** A new class. */
    fun createClassInstance(): Class = created(Class())

    /** A new signal. */
    fun createSignalInstance(): Signal = created(Signal())

    /** A new generalization. */
    fun createGeneralizationInstance(): Generalization = created(Generalization())

    /** A new property. */
    fun createPropertyInstance(): Property = created(Property())

    /** A new port. */
    fun createPortInstance(): Port = created(Port())

    /** A new connector, with its two ends already created and owned. */
    fun createConnectorInstance(): Connector {
        val connector = created(Connector())
        repeat(2) { created(ConnectorEnd()).owner = connector }
        return connector
    }

    /** A new diagram (see also ModelElementsManager.createDiagram). */
    fun createDiagramInstance(): Diagram = created(Diagram())

    /** A new state machine. */
    fun createStateMachineInstance(): StateMachine = created(StateMachine())

    /** A new region. */
    fun createRegionInstance(): Region = created(Region())

    /** A new state. */
    fun createStateInstance(): State = created(State())

    /** A new transition. */
    fun createTransitionInstance(): Transition = created(Transition())
}
