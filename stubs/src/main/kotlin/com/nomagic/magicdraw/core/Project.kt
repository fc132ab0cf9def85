/*
 * Plain stand-in of the host tool's API (not the host itself): an open project. It holds the
 * model (every element by id), the diagrams' presentation elements, the active diagram, the
 * containment browser, the undo/redo history, and the file it was saved to or loaded from.
 */
package com.nomagic.magicdraw.core

import com.nomagic.ci.persistence.IPrimaryProject
import com.nomagic.magicdraw.commands.CommandHistory
import com.nomagic.magicdraw.ui.browser.Browser
import com.nomagic.magicdraw.uml.BaseElement
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdmodels.Model
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.impl.ElementsFactory
import com.nomagic.uml2.project.ElementProject
import java.io.File
import java.net.URI
import java.util.UUID

/** An open project. */
class Project internal constructor(name: String, projectId: String?) : ElementProject {
    private val elements = LinkedHashMap<String, Element>()
    private val lookups = ArrayList<(String) -> BaseElement?>()
    private val history = CommandHistory(this)
    private val treeBrowser = Browser(this)
    private val diagramViews = LinkedHashMap<Diagram, DiagramPresentationElement>()
    private var active: DiagramPresentationElement? = null
    private var titleValue: String? = null
    private var dirty = false
    private var model: Model? = null
    private val primary = object : IPrimaryProject {
        override fun getProject(): Project = this@Project
    }

    /** The project's id. */
    val id: String = projectId ?: "PROJECT-" + UUID.randomUUID()

    /** The project's name: the file's base name once saved or loaded, else "UntitledN". */
    var name: String = name
        internal set

    /** The title shown for the project (defaults to [name]). */
    var title: String
        get() = titleValue ?: name
        set(value) {
            titleValue = value
        }

    /** Path of the project's file, or null when never saved. */
    var fileName: String? = null

    /** The project's file, or null when never saved. */
    val file: File?
        get() = fileName?.takeIf { it.isNotBlank() }?.let(::File)

    /** URI of the project's file, or null when never saved. */
    val locationUri: URI?
        get() = file?.toURI()

    /** Server id of a remote project; always null (stand-in projects are local files). */
    val remoteID: String? = null

    /** False: stand-in projects are local files. */
    val isRemote: Boolean = false

    /** True when the model changed since the project was created, loaded or saved. */
    val isDirty: Boolean
        get() = dirty

    /** The project's element factory. */
    val elementsFactory: ElementsFactory = ElementsFactory(this)

    /** The root model of the project. */
    val primaryModel: Model
        get() = model ?: error("Project has no primary model")

    /** The project's models (the primary model). */
    val models: Collection<Model>
        get() = listOfNotNull(model)

    /** The element with [id] (or what an added lookup finds), or null; removed elements are not found. */
    fun getElementByID(id: String): BaseElement? {
        elements[id]?.let { return if (it.isInvalid) null else it }
        return synchronized(lookups) { lookups.toList() }.firstNotNullOfOrNull { it(id) }
    }

    /** Adds a lookup asked by [getElementByID] for ids that are not UML elements (e.g. SysML v2 ones). */
    fun addElementLookup(lookup: (String) -> BaseElement?) {
        synchronized(lookups) { lookups.add(lookup) }
    }

    /** The presentation element of [diagram] (created on first use), or null when the diagram is not live in this project. */
    @Synchronized
    fun getDiagram(diagram: Diagram): DiagramPresentationElement? {
        if (diagram.isInvalid || elements[diagram.getID()] !== diagram) return null
        return diagramViews.getOrPut(diagram) { DiagramPresentationElement(diagram) }
    }

    /** The diagram opened last, or null (null too once its diagram was removed). */
    fun getActiveDiagram(): DiagramPresentationElement? = active?.takeIf { !it.diagram.isInvalid }

    /** Makes [diagram] the active diagram (done when a diagram is opened). */
    fun setActiveDiagram(diagram: DiagramPresentationElement?) {
        active = diagram
    }

    /** The project's browser (containment tree). */
    fun getBrowser(): Browser = treeBrowser

    /** Property form of [getBrowser]. */
    val browser: Browser
        @JvmName("browserProperty") get() = treeBrowser

    /** The project's undo/redo history. */
    fun getCommandHistory(): CommandHistory = history

    /** The primary project behind this project. */
    val primaryProject: IPrimaryProject
        get() = primary

    override fun toString(): String = "Project $title"

    // ---- stand-in internals ----

    /** The live (not removed) elements of the project, in creation order. */
    internal fun allElements(): List<Element> = synchronized(elements) { elements.values.filter { !it.isInvalid } }

    /** Registers a created element under a new id; its creation is an undo/redo step. */
    internal fun <T : Element> registerCreated(element: T): T {
        register(element, null)
        history.record({ element.setInvalidFlag(true) }, { element.setInvalidFlag(false) })
        return element
    }

    /** Registers [element] under [id] (a new id when null), without recording. */
    internal fun <T : Element> register(element: T, id: String?): T {
        element.project = this
        element.elementId = id ?: ("_" + UUID.randomUUID().toString().replace('-', '_'))
        synchronized(elements) { elements[element.elementId] = element }
        return element
    }

    /** Sets the primary model. */
    internal fun setPrimaryModel(primaryModel: Model) {
        model = primaryModel
    }

    /** Marks the project changed. */
    internal fun markDirty() {
        dirty = true
    }

    /** Marks the project saved (or freshly loaded). */
    internal fun markSaved() {
        dirty = false
    }

    /** The explicitly set title, or null (for the project file). */
    internal fun explicitTitle(): String? = titleValue

    /** Forgets the presentation elements and active diagram (when the project closes). */
    internal fun dropViews() {
        synchronized(this) { diagramViews.clear() }
        active = null
    }

    companion object {
        /** The open project that holds [element], or null. */
        @JvmStatic
        fun getProject(element: BaseElement): Project? {
            if (element is Element) return element.project
            return Application.getInstance().projectsManager.projects
                .firstOrNull { it.getElementByID(element.getID()) === element }
        }
    }
}
