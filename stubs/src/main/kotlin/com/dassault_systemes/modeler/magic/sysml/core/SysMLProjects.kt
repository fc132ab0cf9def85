/*
 * Plain stand-in of the host's SysML v2 plug-in: the SysML v2 model of each open SysML v2
 * ("UPS") project. A model is an EMF resource whose contents are the project's root namespaces;
 * the project finds its elements by id through a lookup this adds. Every change is written at
 * once to the project's store, a folder `sysml2-projects/<name>` under the host's user home
 * holding one textual-notation file per root namespace, from which loadUPSProject reads it back.
 */
package com.dassault_systemes.modeler.magic.sysml.core

import com.dassault_systemes.modeler.kerml.model.impl.NamespaceImpl
import com.dassault_systemes.modeler.kerml.model.impl.SysmlMetamodel
import com.dassault_systemes.modeler.magic.sysml.textual.SysMLTextualNotationService
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import org.eclipse.emf.common.notify.Notification
import org.eclipse.emf.ecore.EObject
import org.eclipse.emf.ecore.resource.Resource
import org.eclipse.emf.ecore.resource.impl.ResourceImpl
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.ecore.util.EContentAdapter
import org.eclipse.emf.ecore.util.EcoreUtil
import java.io.File

/** The SysML v2 model of one open [project], named [name], kept in the store [directory]. */
class SysMLProjectModel internal constructor(val project: Project, val name: String, val directory: File) {

    /** The resource holding the root namespaces. */
    val resource: Resource = ResourceImpl().also { ResourceSetImpl().resources.add(it) }

    private var batchDepth = 0

    init {
        resource.eAdapters().add(object : EContentAdapter() {
            override fun notifyChanged(notification: Notification) {
                super.notifyChanged(notification)
                if (!notification.isTouch && batchDepth == 0) save()
            }
        })
        project.addElementLookup { id -> find(id) }
    }

    /** The root namespaces, in creation order. */
    val roots: List<NamespaceImpl> get() = resource.contents.filterIsInstance<NamespaceImpl>()

    /** The element of this model with the element id [id], or null. */
    fun find(id: String): NamespaceImpl? =
        resource.allContents.asSequence()
            .filterIsInstance<NamespaceImpl>()
            .firstOrNull { it.getID() == id }

    /** A new, empty root namespace. */
    fun newRoot(): NamespaceImpl =
        SysmlMetamodel.create(SysmlMetamodel.namespace, null).also { resource.contents.add(it) }

    /** The first root namespace while it is empty, else a new one. */
    fun emptyRootOrNew(): NamespaceImpl = roots.firstOrNull()?.takeIf { it.members.isEmpty() } ?: newRoot()

    /** Runs [block] and writes the store once at its end, not at each change. */
    fun <T> batch(block: () -> T): T {
        batchDepth++
        try {
            return block()
        } finally {
            if (--batchDepth == 0) save()
        }
    }

    /** Writes each root namespace's text to `root-<n>.sysml` in [directory]. */
    fun save() {
        directory.mkdirs()
        directory.listFiles { f -> f.name.endsWith(".sysml") }?.forEach { it.delete() }
        roots.forEachIndexed { i, root ->
            File(directory, "root-${i + 1}.sysml").writeText(SysMLTextualNotationService.exportTextual(root))
        }
    }

    /** The stored texts, one per root namespace, in order. */
    internal fun storedTexts(): List<String> =
        directory.listFiles { f -> f.name.endsWith(".sysml") }.orEmpty()
            .sortedBy { it.name.removePrefix("root-").removeSuffix(".sysml").toIntOrNull() ?: 0 }
            .map { it.readText() }
}

/** The SysML v2 models of the projects, and their stores. */
object SysMLProjects {

    private val models = ArrayList<SysMLProjectModel>()

    /** The store folder of the SysML v2 project named [name]. */
    fun directory(name: String): File =
        File(File(Application.environment().getUserHomeDirectory(), "sysml2-projects"), name)

    /** The model of [project] while it is open, or null when it is not a SysML v2 project. */
    @Synchronized
    fun of(project: Project): SysMLProjectModel? = models.firstOrNull { it.project === project }

    /** The model holding [element], or null. */
    @Synchronized
    fun ofElement(element: EObject): SysMLProjectModel? {
        val resource = EcoreUtil.getRootContainer(element).eResource() ?: return null
        return models.firstOrNull { it.resource === resource }
    }

    /** The open project whose SysML v2 model is named [name], or null. */
    @Synchronized
    fun openProject(name: String): Project? {
        models.removeAll { it.project !in Application.getInstance().projectsManager.projects }
        return models.firstOrNull { it.name == name }?.project
    }

    /** Makes [project] a SysML v2 project named [name]. */
    @Synchronized
    fun attach(project: Project, name: String): SysMLProjectModel =
        SysMLProjectModel(project, name, directory(name)).also { models += it }
}
