/*
 * Routes MCP requests, each given as a category string, an operation name and a positional
 * argument array. Both `list` and `call` trim and lowercase the category, then dispatch to a
 * built-in handler, or else to a provider looked up in `McpCategoryRegistry`. Factory and layout
 * operations are found by reflection and run inside an `McpSessionExecutor` session when
 * `requiresModelSession` says so. Actions are found by scanning the plugin's features for
 * `AUIAction` instances whose class carries `@MDAction`. The only state is the `feature`
 * reference, so every request resolves its target afresh.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.core.options.GeneralOptionsGroup
import com.nomagic.magicdraw.core.project.ProjectDescriptorsFactory
import com.nomagic.magicdraw.export.image.ImageExporter
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.uml.DiagramType
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.jmi.helpers.ElementImageHelper
import com.nomagic.uml2.ext.jmi.helpers.ModelHelperInternal
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdmodels.Model
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.TypedElement
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile
import com.nomagic.uml2.ext.magicdraw.mdprofiles.ProfileApplication
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.brinera.omf.omf_core_framework.errors.cancelsession.UndoManager
import com.brinera.omf.omf_core_framework.factory.AMagicDrawFactory
import com.brinera.omf.omf_core_framework.factory.FactoryManager
import com.brinera.omf.omf_core_framework.feature.mcp.pasture.PastureSimulationGateway
import com.brinera.omf.omf_core_framework.feature.mcp.pasture.PastureSimulationGatewayRegistry
import com.brinera.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.UIAction
import com.brinera.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import com.brinera.omf.omf_core_framework.model_comparators.comparison.helpers.ComparatorUtils
import com.brinera.omf.omf_core_framework.utils.OMFUtils
import com.brinera.omf.omf_core_framework.utils.factory.SysMLDiagramFactory
import com.brinera.omf.omf_core_framework.utils.utils.diagrams.DiagramLayouts
import com.brinera.omf.omf_core_framework.utils.utils.diagrams.DiagramPresenter
import com.brinera.omf.omf_core_framework.utils.utils.diagrams.LayoutManager
import java.awt.Color
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale


// Dispatches MCP tool calls by category: listing and invoking actions, factories, layouts,
// undo/redo, simulation and the other built-in categories, falling back to registered providers.
class MCPToolInvoker(
    private val feature: MCPFeature
) {

    /**
     * Returns the operation names a client may pass to `call` for this category. Factory, layout,
     * action and create names are computed on each request, and the other built-in categories
     * return fixed lists.
     */
    fun list(category: String): List<String> {
        return when (normalizeCategory(category)) {
            "factory" -> listFactoryMethods()
            "layout" -> listPublicInstanceMethodsOnHierarchy(LayoutManager::class.java)
            "simulation" -> listOf("run", "openPasture", "playPasture", "resetPasture", "closePasture")
            "undo" -> listOf("undo")
            "redo" -> listOf("redo")
            "action" -> listPluginActions()
            "create" -> CreateElementTools.listCatalogToolNames()
            "browser" -> listOf("select", "selectByName", "getSelection")
            "diagram" -> listOf(
                "list", "create", "open", "present", "presentAll", "layout",
                "exportImage", "getSelection", "select", "highlight", "clearHighlight"
            )
            "model" -> listOf(
                "getRoot", "getElementByID", "getElementsByName", "getByQualifiedName",
                "set", "remove", "assignStereotypeIcon", "assignElementImage", "vertical", "transverse",
                "portContext"
            )
            "project" -> listOf(
                "get", "getCurrent", "getAsyncStatus", "getAll", "create", "createSysML", "open", "close"
            )
            "color" -> listOf("setFillColor", "setLineColor", "setElementFillColor", "setElementLineColor")
            else -> {
                // The registry receives the category exactly as passed in, not the trimmed
                // lowercase form that the built-in branches match against.
                val provider = McpCategoryRegistry.get(category)
                if (provider != null) {
                    val names = provider.list()
                    // A provider that returns a null list is treated like an unknown category and
                    // ends in the exception below.
                    if (names != null) {
                        return names
                    }
                }
                throw IllegalArgumentException("Unknown MCP category: $category")
            }
        }
    }

    /**
     * Uses the same category routing as `list`. Every built-in handler throws on an operation it
     * does not know. A provider's result is returned unchanged.
     */
    fun call(category: String, name: String, args: Array<Any?>): Any? {
        return when (normalizeCategory(category)) {
            "factory" -> invokeFactory(name, args)
            "layout" -> invokeLayout(name, args)
            "simulation" -> invokeSimulation(name, args)
            "undo" -> invokeUndo(name)
            "redo" -> invokeRedo(name)
            "action" -> invokeAction(name, args)
            "project" -> invokeProject(name, args)
            "create" -> invokeCreate(name, args)
            "model" -> invokeModel(name, args)
            "browser" -> invokeBrowser(name, args)
            "diagram" -> invokeDiagram(name, args)
            "color" -> invokeColor(name, args)
            else -> {
                val provider = McpCategoryRegistry.get(category)
                    ?: throw IllegalArgumentException("Unknown MCP category: $category")
                provider.call(name, args)
            }
        }
    }

    private fun normalizeCategory(category: String): String {
        // `Locale.ROOT` keeps the lowercasing independent of the JVM's default locale. For
        // example, " Layout " becomes "layout".
        return category.trim().lowercase(Locale.ROOT)
    }

    private fun listFactoryMethods(): List<String> {
        // Entries take the form "SimpleClassName.method". The set keeps first-seen order and drops
        // repeats, so overloads, or two factories with the same simple name, produce one entry.
        val names = LinkedHashSet<String>()
        FactoryManager.factories.forEach { factory ->
            val owner = factory.javaClass.simpleName
            listPublicInstanceMethodsOnHierarchy(factory.javaClass)
                .filter { isFactoryMethodExposed(it) }
                .forEach { method ->
                    names.add("$owner.$method")
                }
        }
        return names.toList()
    }

    private fun listPublicInstanceMethodsOnHierarchy(type: Class<*>): List<String> {
        val names = LinkedHashSet<String>()
        var currentType: Class<*>? = type
        // Walks from the given class up through its superclasses and stops before `Object`. Each
        // level adds its public non-static declared methods by name only, so an override and the
        // method it overrides count once.
        while (currentType != null && currentType != Any::class.java) {
            currentType.declaredMethods
                .filter { Modifier.isPublic(it.modifiers) && !Modifier.isStatic(it.modifiers) }
                .filter { it.name != "setProject" }
                .forEach { names.add(it.name) }
            currentType = currentType.superclass
        }
        return names.toList()
    }

    private fun listPluginActions(): List<String> {
        // Without a plugin the action list is simply empty, while `findAction` throws in the same
        // situation.
        val plugin = feature.getPlugin() ?: return emptyList()
        val names = LinkedHashSet<String>()
        plugin.features.forEach { omfFeature ->
            collectActionNames(omfFeature.uiActions, names)
            collectActionNames(omfFeature.getProjectOnlyUIActions(), names)
        }
        return names.toList()
    }

    private fun collectActionNames(actions: List<UIAction>?, names: MutableSet<String>) {
        // Only `AUIAction` instances whose runtime class has `@MDAction` are listed; this is the
        // same filter `findInList` applies when invoking.
        actions
            ?.filterIsInstance<AUIAction>()
            ?.filter { action ->
                action.javaClass.getAnnotation(MDAction::class.java) != null
            }
            ?.forEach { action -> names.add(action.name) }
    }

    private fun invokeFactory(name: String, args: Array<Any?>): Any? {
        val resolved = resolveFactoryMethod(name, args)
        // Whether a session is opened depends only on the resolved method's name. The session is
        // labelled "MCP:" plus the requested name.
        return if (requiresModelSession(resolved.method.name)) {
            McpSessionExecutor.execute("MCP:$name") {
                invokeMethod(resolved.instance, resolved.method, args)
            }
        } else {
            invokeMethod(resolved.instance, resolved.method, args)
        }
    }

    private fun invokeLayout(name: String, args: Array<Any?>): Any? {
        // A `DiagramPresentationElement` in the first argument selects the diagram; otherwise the
        // active diagram is used, and the call fails if there is none.
        val diagramPe = resolveLayoutDiagramPe(args)
        val layoutManager = LayoutManager(diagramPe)
        // The method is resolved against the full argument array, including any leading diagram,
        // before that diagram is stripped.
        val method = resolveMethod(LayoutManager::class.java, name, args, layoutManager)
        val layoutArgs = stripLeadingDiagramArg(args, method)
        // A method with no parameters always runs outside a session, even when its name would
        // otherwise call for one.
        val result = if (requiresModelSession(method.name) && method.parameterCount > 0) {
            McpSessionExecutor.execute("MCP:layout:$name") {
                invokeMethod(layoutManager, method, layoutArgs)
            }
        } else {
            invokeMethod(layoutManager, method, layoutArgs)
        }
        return layoutInvocationResult(result, method.name, diagramPe.diagram)
    }

    private fun resolveLayoutDiagramPe(args: Array<Any?>): DiagramPresentationElement {
        if (args.isNotEmpty() && args[0] is DiagramPresentationElement) {
            return args[0] as DiagramPresentationElement
        }
        return OMFUtils.getActiveDiagram()
            ?: throw IllegalStateException("No active diagram for layout MCP call")
    }

    private fun layoutInvocationResult(result: Any?, methodName: String, diagram: Diagram): Any? {
        // A non-null return value wins. A null return from a session-requiring method becomes a
        // summary map with the diagram's id and name, and any other null passes through.
        if (result != null) {
            return result
        }
        if (requiresModelSession(methodName)) {
            return linkedMapOf(
                "diagramId" to diagram.getID(),
                "diagramName" to diagram.getHumanName(),
                "applied" to true
            )
        }
        return null
    }

    private fun stripLeadingDiagramArg(args: Array<Any?>, method: Method): Array<Any?> {
        if (args.isEmpty()) {
            return emptyArray()
        }
        // The leading diagram is dropped only when the remaining count matches the method's
        // parameter count. For example, [pe, 10, 20] against a two-parameter method yields [10,
        // 20], while against a three-parameter method the array is kept whole.
        if (args[0] is DiagramPresentationElement) {
            val stripped = args.copyOfRange(1, args.size)
            return if (stripped.size == method.parameterCount) stripped else args
        }
        return args
    }

    private fun invokeAction(actionName: String, args: Array<Any?>): Any? {
        val action = findAction(actionName)
        val selected = extractElements(args)
        // `init` runs before dispatch. The bindings are tried in the order diagram, browser, menu,
        // so an action flagged for several runs only the first. The action's own outcome is never
        // returned.
        action.init()
        when {
            action.isDiagramAction -> action.executeDiagramAction(selected)
            action.isBrowserAction -> action.executeBrowserAction(selected)
            action.isMenuAction -> action.executeMenuAction(selected)
            else -> throw IllegalStateException("Action $actionName has no browser, diagram or menu binding")
        }
        return null
    }

    private fun findAction(actionName: String): AUIAction {
        val plugin = feature.getPlugin()
            ?: throw IllegalStateException("MCP feature plugin is not initialized")
        // Features are searched in plugin order, and regular UI actions before project-only ones.
        // The first match is returned through a non-local return out of the inline `forEach`.
        plugin.features.forEach { omfFeature ->
            findInList(omfFeature.uiActions, actionName)?.let { return it }
            findInList(omfFeature.getProjectOnlyUIActions(), actionName)?.let { return it }
        }
        throw IllegalArgumentException("Unknown MCP action: $actionName")
    }

    private fun findInList(actions: List<UIAction>?, actionName: String): AUIAction? {
        return actions
            ?.firstOrNull { action ->
                action is AUIAction &&
                    action.javaClass.getAnnotation(MDAction::class.java) != null &&
                    action.name == actionName
            } as AUIAction?
    }

    /**
     * Builds the selection passed to the action. `Element` arguments are taken directly and lists
     * are flattened one level. Anything else goes through `resolveElementArg`, and values it maps
     * to null are silently dropped.
     */
    private fun extractElements(args: Array<Any?>): List<Element> {
        if (args.isEmpty()) {
            return emptyList()
        }
        val elements = mutableListOf<Element>()
        for (arg in args) {
            when (arg) {
                is Element -> elements.add(arg)
                is List<*> -> arg.forEach { item ->
                    when (item) {
                        is Element -> elements.add(item)
                        else -> resolveElementArg(item)?.let { elements.add(it) }
                    }
                }
                else -> resolveElementArg(arg)?.let { elements.add(it) }
            }
        }
        return elements
    }

    private fun invokeUndo(name: String): Any? {
        // An empty name is accepted as "undo"; any other value must match case-insensitively.
        if (name.isNotEmpty() && !name.equals("undo", ignoreCase = true)) {
            throw IllegalArgumentException("Unknown undo operation: $name")
        }
        UndoManager.undo()
        return null
    }

    private fun invokeRedo(name: String): Any? {
        // An empty name is accepted as "redo"; any other value must match case-insensitively.
        if (name.isNotEmpty() && !name.equals("redo", ignoreCase = true)) {
            throw IllegalArgumentException("Unknown redo operation: $name")
        }
        UndoManager.redo()
        return null
    }

    private fun invokeSimulation(name: String, args: Array<Any?>): Any? {
        // Operation names are trimmed and compared case-insensitively, but the error message
        // echoes the name as received.
        val operation = name.trim()
        return when {
            operation.equals("run", ignoreCase = true) -> {
                // Only the first argument is considered, and it must resolve to an element.
                val context = resolveElementArg(args.firstOrNull())
                    ?: throw IllegalArgumentException(
                        "Simulation requires a state machine or behavior element id as first argument"
                    )
                runSimulationReflection(context)
            }
            operation.equals("openPasture", ignoreCase = true) -> {
                invokePastureGateway { gateway -> gateway.openPasture() }
            }
            operation.equals("playPasture", ignoreCase = true) -> {
                // Both arguments are converted with `toString` and trimmed. A missing or null
                // argument fails at this step, and a blank one fails at the emptiness check below.
                val signal = args.getOrNull(0)?.toString()?.trim()
                    ?: throw IllegalArgumentException("playPasture requires signal as first argument")
                val id = args.getOrNull(1)?.toString()?.trim()
                    ?: throw IllegalArgumentException("playPasture requires id as second argument")
                if (signal.isEmpty() || id.isEmpty()) {
                    throw IllegalArgumentException("playPasture signal and id must be non-empty strings")
                }
                invokePastureGateway { gateway -> gateway.playPasture(signal, id) }
            }
            operation.equals("resetPasture", ignoreCase = true) -> {
                invokePastureGateway { gateway -> gateway.resetPasture() }
            }
            operation.equals("closePasture", ignoreCase = true) -> {
                invokePastureGateway { gateway -> gateway.closePasture() }
            }
            else -> throw IllegalArgumentException("Unknown simulation operation: $name")
        }
    }

    /*
     * Translates MCP tool calls into MagicDraw API calls. It routes color and project operations by a
     * case-insensitive name, runs the simulation through reflection, and wraps work that touches the
     * model in McpSessionExecutor sessions. Project create and open calls run inline or as background
     * work through McpAsyncProjectWork. A new project's description is published before it is saved,
     * so MCP clients can see it early. Results are returned as ordered maps of plain values, such as
     * strings and class names, rather than live API objects.
     */

    /**
     * Looks up the registered gateway before opening a session, so a missing gateway fails at once
     * without entering McpSessionExecutor. The block then runs inside the session labelled
     * "MCP:simulation:pasture".
     */
    private fun invokePastureGateway(block: (PastureSimulationGateway) -> Map<String, Any?>): Map<String, Any?> {
        val gateway = PastureSimulationGatewayRegistry.get()
            ?: throw IllegalStateException("Pasture Sentinel simulation is not registered (enable Pasture Sentinel feature)")

        return McpSessionExecutor.execute("MCP:simulation:pasture") {
            block(gateway)
        }
    }

    /**
     * Loads SimulationManager by name, so this class has no compile-time dependency on the
     * simulation plugin. It tries a static simulateAsync first and falls back to a static execute.
     * The IllegalStateException thrown when neither method exists is not a
     * ReflectiveOperationException, so it passes through the catch blocks unchanged.
     */
    private fun runSimulationReflection(context: Element): Map<String, Any?> {
        return try {
            val simulationManagerClass = Class.forName(SIMULATION_MANAGER_CLASS)

            // Select the overload by its full signature, not by name alone.
            val simulateAsync = simulationManagerClass.methods.firstOrNull { method ->
                Modifier.isStatic(method.modifiers) &&
                    method.name == "simulateAsync" &&
                    method.parameterCount == 4 &&
                    method.parameterTypes[0].isAssignableFrom(context.javaClass) &&
                    method.parameterTypes[2] == Array<String>::class.java
            }
            if (simulateAsync != null) {
                // The arguments are the context, null for the second parameter, and empty arrays
                // for the remaining two.
                val result = simulateAsync.invoke(null, context, null, emptyArray<String>(), emptyArray<Any>())
                return simulationResult("simulateAsync", result)
            }

            val execute = simulationManagerClass.methods.firstOrNull { method ->
                Modifier.isStatic(method.modifiers) &&
                    method.name == "execute" &&
                    method.parameterCount == 2 &&
                    method.parameterTypes[0].isAssignableFrom(context.javaClass) &&
                    (method.parameterTypes[1] == Boolean::class.javaPrimitiveType ||
                        method.parameterTypes[1] == Boolean::class.javaObjectType)
            }
            if (execute != null) {
                // The false value is boxed, so the call works whether the parameter is the
                // primitive boolean or java.lang.Boolean.
                val result = execute.invoke(null, context, false)
                return simulationResult("execute", result)
            }

            throw IllegalStateException(
                "Magic Model Analyst simulation API not found " +
                    "(expected static simulateAsync or execute on com.nomagic.magicdraw.simulation.SimulationManager)"
            )
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException(
                "Magic Model Analyst is not loaded (missing com.nomagic.magicdraw.simulation.SimulationManager)",
                e
            )
        } catch (e: ReflectiveOperationException) {
            // When the invoked method throws, reflection wraps that exception in an
            // InvocationTargetException. Taking the cause reports the simulation's own message
            // instead of the wrapper's.
            val cause = e.cause ?: e
            throw IllegalStateException("Failed to run MagicDraw simulation: ${cause.message}", cause)
        }
    }

    /**
     * Reports only the class name of the returned object, or null when the call returned null. For
     * example, a String result gives {"invoked": "execute", "result": "java.lang.String"}.
     */
    private fun simulationResult(invoked: String, result: Any?): Map<String, Any?> =
        linkedMapOf(
            "invoked" to invoked,
            "result" to result?.javaClass?.name
        )

    /**
     * The fill and line names go to colorElementsOnDiagram before any argument checks. Every other
     * name needs a PresentationElement followed by a color value. toColor runs outside the
     * session, so a bad color fails before the session is opened.
     */
    private fun invokeColor(name: String, args: Array<Any?>): Any? {
        when (name.trim().lowercase(Locale.ROOT)) {
            "setelementfillcolor" -> return colorElementsOnDiagram(args, fill = true)
            "setelementlinecolor" -> return colorElementsOnDiagram(args, fill = false)
        }

        if (args.size < 2) {
            throw IllegalArgumentException("Color calls require PresentationElement and Color (or RGB int)")
        }

        val presentationElement = args[0] as? PresentationElement
            ?: throw IllegalArgumentException("First color argument must be a PresentationElement")
        val color = toColor(args[1])
        McpSessionExecutor.execute("MCP:color:$name") {
            invokePresentationColor(presentationElement, name, color)
        }
        return Unit
    }

    /**
     * Names are trimmed and lowercased with Locale.ROOT, so " GetAll " matches "getall" regardless
     * of the default locale. "get" describes the open project and fails through requireOpenProject
     * when none is open.
     */
    private fun invokeProject(name: String, args: Array<Any?>): Any? {
        return when (name.trim().lowercase(Locale.ROOT)) {
            "getasyncstatus" -> getAsyncStatus()
            "create" -> createProject(args)
            "createsysml" -> createSysMLProject(args)
            "open" -> openProject(args)
            "close" -> closeProject(args)
            "getcurrent" -> getCurrentContext()
            "get" -> describeProject(requireOpenProject())
            "getall" -> Application.getInstance().projectsManager.projects.map { describeProject(it) }
            else -> throw IllegalArgumentException("Unknown project MCP operation: $name")
        }
    }

    /**
     * "path" takes precedence over "filePath". If a project with the same display name or the same
     * absolute target path is already open, it is returned instead of a duplicate being created.
     * This check runs after the parent directories have been made.
     */
    private fun createSysMLProject(args: Array<Any?>): Map<String, Any?> {
        val options = projectOptions(args)
        val displayName = (options["name"] as? String) ?: "SysML Project"
        val nameOption = (options["path"] as? String)
            ?: (options["filePath"] as? String)
        val targetFile = sysmlProjectFile(displayName, nameOption)
        targetFile.parentFile?.mkdirs()

        findOpenProject(displayName)?.let { return projectReadyEnvelope(describeProject(it)) }
        findOpenProject(targetFile.absolutePath)?.let { return projectReadyEnvelope(describeProject(it)) }

        // Runs asynchronously unless the options ask otherwise.
        if (projectAsyncRequested(options, defaultAsync = true)) {
            return McpAsyncProjectWork.start("createSysML", displayName, targetFile.absolutePath) {
                projectReadyEnvelope(
                    createSysMLProjectBody(displayName, targetFile)
                )
            }
        }

        return projectReadyEnvelope(createSysMLProjectBody(displayName, targetFile))
    }

    private fun createSysMLProjectBody(displayName: String, targetFile: File): Map<String, Any?> {
        val projectDirectory = targetFile.parentFile?.absolutePath
            ?: throw IllegalStateException("No directory for ${targetFile.absolutePath}")
        // Splits the target into its directory and base name. For example,
        // /work/models/Plant.mdzip gives the directory /work/models and the name "Plant".
        val project = SysMLProjectBootstrap.create(projectDirectory, targetFile.nameWithoutExtension)
        if (displayName.isNotBlank()) {
            project.title = displayName
        }

        // Expose the project to MCP before saving it and recording it as a recent file.
        McpAsyncProjectWork.publish(describeProject(project))

        // Saves only when the created project has no file name, or its file name differs from the
        // target's absolute path. After saving, the file name is set to the target path. The
        // recent-files entry uses the project's file name when it is set, otherwise the target
        // path.
        val committedFile = project.fileName?.takeIf { it.isNotBlank() }?.let { File(it) }
        if (committedFile == null || committedFile.absolutePath != targetFile.absolutePath) {
            val projectsManager = Application.getInstance().projectsManager
            val descriptor = ProjectDescriptorsFactory.createLocalProjectDescriptor(project, targetFile)
            projectsManager.saveProject(descriptor, true)
            project.fileName = targetFile.absolutePath
        }
        Application.getInstance().recentFilesManager.addRecentFileForced(
            project.fileName?.takeIf { it.isNotBlank() } ?: targetFile.absolutePath
        )
        return describeProject(project)
    }

    private fun sysmlProjectFile(projectName: String, requestedPath: String?): File {
        // Replaces the characters \ / : * ? " < > | with underscores, so "A/B:C" becomes "A_B_C".
        // A blank name becomes "SysML Project".
        val safeName = projectName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "SysML Project" }
        if (!requestedPath.isNullOrBlank()) {
            val requested = File(requestedPath)
            // An existing directory gets "<name>.mdzip" appended. A path ending in .mdzip or .zip
            // is used as given. Any other path is treated as a directory even if it does not exist
            // yet, so "out/models" resolves to out/models/<name>.mdzip.
            return when {
                requested.isDirectory -> File(requested, "$safeName.mdzip")
                requestedPath.endsWith(".mdzip", ignoreCase = true) -> requested
                requestedPath.endsWith(".zip", ignoreCase = true) -> requested
                else -> File(requested, "$safeName.mdzip")
            }
        }
        val dialogDirectory = sysmlProjectDefaultDirectory()
        return File(dialogDirectory, "$safeName.mdzip")
    }

    /** Default directory for new SysML projects: last save directory, MagicDraw user home, or ~/MagicDraw. */
    private fun sysmlProjectDefaultDirectory(): File {
        // Each fallback is used only when the one before it yields nothing.
        saveDialogDirectory()?.let { return it }
        magicDrawUserHomeDirectory()?.let { return File(it) }
        return File(System.getProperty("user.home"), "MagicDraw")
    }

    private fun saveDialogDirectory(): File? {
        val general = Application.getInstance().environmentOptions.getGroup("GENERAL") as? GeneralOptionsGroup
            ?: return null
        val recentDirectory = general.recentDirectory?.takeIf { it.isNotBlank() } ?: return null
        val directory = File(recentDirectory)
        // The recent directory may point to a file, in which case its parent is used. If the
        // parent is null, the caller falls through to the next option.
        return if (directory.isDirectory) directory else directory.parentFile
    }

    private fun magicDrawUserHomeDirectory(): String? {
        // Reaches the environment through a static "environment" method found by reflection. Any
        // failure inside runCatching gives null. The inner return exits this function directly,
        // and a blank home directory is also treated as null.
        return runCatching {
            val environment = Application::class.java.getMethod("environment").invoke(null) ?: return null
            environment.javaClass.getMethod("getUserHomeDirectory").invoke(environment) as? String
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Both name and path are optional. Unlike the SysML variant, it does not check for an
     * already-open project and does not create parent directories.
     */
    private fun createProject(args: Array<Any?>): Map<String, Any?> {
        val options = projectOptions(args)
        val name = options["name"] as? String
        val path = (options["path"] as? String) ?: (options["filePath"] as? String)

        if (projectAsyncRequested(options, defaultAsync = true)) {
            return McpAsyncProjectWork.start("create", name, path) {
                projectReadyEnvelope(createSeamlessProjectBody(name, path))
            }
        }

        return projectReadyEnvelope(createSeamlessProjectBody(name, path))
    }

    /**
     * The project is created in memory and its title is set only when a non-blank name is given.
     * It is written to disk only when a path is supplied; otherwise it stays unsaved.
     */
    private fun createSeamlessProjectBody(name: String?, path: String?): Map<String, Any?> {
        val projectsManager = Application.getInstance().projectsManager
        val project = projectsManager.createProject()
        if (!name.isNullOrBlank()) {
            project.title = name
        }

        // Expose the new project to MCP before the optional save to disk.
        McpAsyncProjectWork.publish(describeProject(project))

        if (!path.isNullOrBlank()) {
            val file = File(path)
            val descriptor = ProjectDescriptorsFactory.createLocalProjectDescriptor(project, file)
            projectsManager.saveProject(descriptor, true)
        }
        return describeProject(project)
    }

    private fun openProject(args: Array<Any?>): Map<String, Any?> {
        val options = projectOptions(args)
        // A leading positional string takes precedence over the "path" and "filePath" options.
        val path = firstStringArg(args)
            ?: (options["path"] as? String)
            ?: (options["filePath"] as? String)
            ?: throw IllegalArgumentException("open requires a project file path string")
        val file = File(path)
        // The existence check runs before any async work starts, so a missing file is reported to
        // the caller synchronously.
        if (!file.exists()) {
            throw IllegalArgumentException("Project file not found: $path")
        }

        if (projectAsyncRequested(options, defaultAsync = true)) {
            // The background job is labelled with the file's base name and absolute path.
            return McpAsyncProjectWork.start("open", file.nameWithoutExtension, file.absolutePath) {
                projectReadyEnvelope(openProjectBody(file))
            }
        }

        return projectReadyEnvelope(openProjectBody(file))
    }

    /*
     * Turns loosely typed tool arguments into project and element operations in the modeling
     * application, and returns the results as ordered maps with string keys. Projects are opened and
     * closed through the application's projects manager, then summarized by describeProject;
     * findOpenProject locates an open project by trying several identifiers in turn. Status queries
     * read the shared snapshot kept by McpAsyncProjectWork. Before reading it they publish a summary
     * if the expected project has already appeared, so callers see pending, failed or complete states.
     * Creation commands dispatch on a trimmed, lowercased name and pass the resolved owner to
     * CreateElementTools.
     */

    /**
     * Loads the file's project and summarizes whatever OMFUtils.getProject reports afterwards; if
     * nothing is open by then, it throws instead of returning an empty summary.
     */
    private fun openProjectBody(file: File): Map<String, Any?> {
        val manager = Application.getInstance().projectsManager
        val descriptor = ProjectDescriptorsFactory.createProjectDescriptor(file.toURI())
        manager.loadProject(descriptor, false)
        return describeProject(requireOpenProject())
    }

    private fun closeProject(args: Array<Any?>): Map<String, Any?> {
        val opts = projectOptions(args)
        // An explicit "save" option wins over the second positional argument. Strings count only
        // if they equal "true", ignoring case, so ("Model", "C:/m.mdzip") gives false; null and
        // any other type also give false.
        val save =
            when (val s = opts["save"] ?: args.getOrNull(1)) {
                is Boolean -> s
                is String -> s.equals("true", ignoreCase = true)
                else -> false
            }
        // A non-blank string in any argument position takes priority over the map keys path,
        // filePath and name, which are tried in that order.
        val identifier =
            firstStringArg(args)
                ?: opts["path"] as? String
                ?: opts["filePath"] as? String
                ?: opts["name"] as? String
        val manager = Application.getInstance().projectsManager
        // With no identifier the active project is closed; a given identifier that matches nothing
        // throws rather than falling back to the active project.
        val project =
            if (identifier.isNullOrBlank()) {
                manager.activeProject
                    ?: error("No project is open")
            } else {
                findOpenProject(identifier)
                    ?: throw IllegalArgumentException("No open project matching: $identifier")
            }
        // The summary is built before closing, because the project can no longer be described once
        // it is closed.
        val summary = describeProject(project)
        if (save) {
            // Saving uses the project's existing descriptor, or a newly created local one when it
            // has none.
            val descriptor = ProjectDescriptorsFactory.getDescriptorForProject(project)
                ?: ProjectDescriptorsFactory.createLocalProjectDescriptor(project)
            manager.saveProject(descriptor, true)
        }
        // Closing always skips the save prompt, so unsaved changes are dropped unless the save
        // branch above ran.
        manager.closeProjectNoSave(project)
        return summary
    }

    /**
     * Tries the manager's lookups by file name, by name, then by getProject. As a last resort it
     * scans every open project and compares name, title, file name, absolute path and location
     * URI; the first match wins, and it returns null when nothing matches.
     */
    private fun findOpenProject(identifier: String): Project? {
        val manager = Application.getInstance().projectsManager
        return manager.getProjectByFileName(identifier)
            ?: manager.getProjectByName(identifier)
            ?: manager.getProject(identifier)
            ?: manager.projects.firstOrNull { project ->
                project.name == identifier ||
                    project.title == identifier ||
                    project.fileName == identifier ||
                    project.file?.absolutePath == identifier ||
                    project.locationUri?.toString() == identifier
            }
    }

    /**
     * A map as the first argument is used as-is with stringified keys. Otherwise positions are
     * read: ("Model", "C:/m.mdzip") gives name and path, a lone "C:/m.mdzip" gives path, a lone
     * "Model" gives name, and a Boolean third argument sets save.
     */
    private fun projectOptions(args: Array<Any?>): Map<String, Any?> {
        val first = args.firstOrNull()
        if (first is Map<*, *>) {
            return first.entries.associate { (k, v) -> k.toString() to v }
        }
        val named = linkedMapOf<String, Any?>()
        val firstString = args.getOrNull(0) as? String
        val second = args.getOrNull(1) as? String
        when {
            firstString != null && second != null -> {
                named["name"] = firstString
                named["path"] = second
            }
            firstString != null && (
                firstString.contains('\\') ||
                    firstString.contains('/') ||
                    firstString.endsWith(".mdzip", ignoreCase = true) ||
                    firstString.endsWith(".zip", ignoreCase = true)
                ) -> named["path"] = firstString
            firstString != null -> named["name"] = firstString
        }
        val third = args.getOrNull(2)
        if (third != null && third is Boolean) {
            named["save"] = third
        }
        return named
    }

    /**
     * Scans every position, so a string after a map argument is still found.
     */
    private fun firstStringArg(args: Array<Any?>): String? =
        args.firstOrNull { it is String && it.isNotBlank() } as? String

    private fun requireOpenProject(): Project =
        OMFUtils.getProject() ?: error("No project is open")

    /**
     * When no background work has been recorded, the fallback map reports ready as true.
     */
    private fun getAsyncStatus(): Map<String, Any?> {
        noteOpenProjectIfRunning()
        return McpAsyncProjectWork.snapshot()
            ?: linkedMapOf(
                "phase" to "IDLE",
                "ready" to true,
                "running" to false,
                "hint" to "No background project operation; use project/getCurrent when a project is open.",
            )
    }

    /**
     * Acts only while background work is running and not yet ready. It looks up the expected title
     * first, then the expected path, and lookup errors count as not found. If the project is found
     * but cannot be described, a minimal name, title and path map is published instead.
     */
    private fun noteOpenProjectIfRunning() {
        val snapshot = McpAsyncProjectWork.snapshot() ?: return
        if (snapshot["running"] != true || snapshot["ready"] == true) return
        val expectedTitle = snapshot["expectedTitle"] as? String
        val expectedPath = snapshot["expectedFilePath"] as? String
        val open =
            listOfNotNull(expectedTitle, expectedPath).firstNotNullOfOrNull { hint ->
                runCatching { findOpenProject(hint) }.getOrNull()
            } ?: return
        val summary =
            runCatching { describeProject(open) }.getOrElse {
                linkedMapOf(
                    "name" to open.name,
                    "title" to open.title,
                    "filePath" to expectedPath,
                )
            }
        McpAsyncProjectWork.publish(summary)
    }

    private fun getCurrentContext(): Map<String, Any?> {
        // Runs first so that the snapshot read next already reflects a project that finished
        // loading.
        noteOpenProjectIfRunning()
        val async = McpAsyncProjectWork.snapshot()
        if (async != null) {
            if (async["running"] == true) {
                val proj = async["project"] as? Map<String, Any?>
                if (proj != null && async["ready"] == true) {
                    return proj.toMutableMap().also { m ->
                        m["ready"] = true
                        m["status"] = "complete"
                        m["async"] = async
                    }
                }
                // A running operation without a published project map, or one not yet ready, is
                // reported as pending.
                return linkedMapOf(
                    "ready" to false,
                    "status" to "pending",
                    "async" to async,
                )
            }
            // A failed phase is reported as failed even if some project happens to be open.
            if (async["phase"] == "FAILED") {
                return linkedMapOf(
                    "ready" to false,
                    "status" to "failed",
                    "async" to async,
                )
            }
        }
        val summary = projectReadyEnvelope(describeProject(requireOpenProject())).toMutableMap()
        // The snapshot is attached without its "project" entry, which would duplicate the summary.
        McpAsyncProjectWork.snapshot()?.let { summary["async"] = it.minus("project") }
        // A failure to read the active diagram leaves "diagram" as null instead of failing the
        // whole call.
        val pe = runCatching { OMFUtils.getActiveDiagram() }.getOrNull()
        summary["diagram"] = pe?.let { describeDiagram(it) }
        return summary
    }

    private fun projectReadyEnvelope(summary: Map<String, Any?>): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>(summary)
        m["ready"] = true
        m["status"] = "complete"
        return m
    }

    /**
     * Only "true" or "yes", ignoring case, enable async for strings; other strings disable it, and
     * a missing or non-Boolean value falls back to defaultAsync.
     */
    private fun projectAsyncRequested(opts: Map<String, Any?>, defaultAsync: Boolean): Boolean =
        when (val raw = opts["async"]) {
            is Boolean -> raw
            is String -> raw.equals("true", ignoreCase = true) || raw.equals("yes", ignoreCase = true)
            else -> defaultAsync
        }

    /**
     * "name" is null when the diagram is not a NamedElement, and "diagramType" is null when no
     * type is reported.
     */
    private fun describeDiagram(pe: DiagramPresentationElement): Map<String, Any?> {
        val diagram = pe.diagram
        val named = diagram as? NamedElement
        val dt: DiagramType? = pe.diagramType
        return linkedMapOf(
            "id" to diagram.id,
            "humanName" to diagram.humanName,
            "name" to named?.name,
            "diagramType" to dt?.type,
        )
    }

    private fun describeProject(project: Project): Map<String, Any?> {
        // A blank file name counts as missing, so the absolute path or the location URI is used
        // next.
        val fileName =
            project.fileName?.ifBlank { null }
                ?: project.file?.absolutePath
                ?: project.locationUri?.toString()
        // A non-blank remote ID is preferred. The local id is read inside runCatching, so an
        // exception or a blank value yields null.
        val projectId =
            project.remoteID?.ifBlank { null }
                ?: runCatching { project.id }.getOrNull()?.ifBlank { null }
        val summary =
            linkedMapOf<String, Any?>(
                "name" to project.name,
                "title" to project.title,
                "filePath" to fileName,
                "id" to projectId,
                "dirty" to project.isDirty,
                "remote" to project.isRemote,
            )
        (project.primaryModel as? Element)?.let { summary["root"] = elementInfo(it) }
        return summary
    }

    /**
     * "list" takes the owner from index 0. "create" takes the type from 0, the owner from 1 and
     * the element name from 2. Any other command name becomes the type itself, so ("Class",
     * [owner, "Foo"]) takes the owner from 0 and the name from 1.
     */
    private fun invokeCreate(name: String, args: Array<Any?>): Any? =
        when (name.trim().lowercase()) {
            "list" -> {
                val owner = resolveCreateOwner(args, 0)
                CreateElementTools.listTypeNames(owner)
            }
            "create" -> {
                val typeName = args.firstOrNull() as? String
                    ?: throw IllegalArgumentException("create requires type name as first argument")
                val owner = resolveCreateOwner(args, 1)
                val elementName = args.getOrNull(2) as? String
                CreateElementTools.create(feature, typeName, owner, elementName)
            }
            else -> {
                val owner = resolveCreateOwner(args, 0)
                val elementName = args.getOrNull(1) as? String
                CreateElementTools.create(feature, name.trim(), owner, elementName)
            }
        }


    /**
     * Resolves the owner for a new element: the element referenced at [startIndex],
     * or the project's default owner when that argument is missing or unresolved.
     */
    private fun resolveCreateOwner(args: Array<Any?>, startIndex: Int): Element {
        val project = requireOpenProject()
        var owner: Element = CreateElementTools.defaultOwner(project)
            ?: throw IllegalStateException("Project has no primary model")
        if (startIndex < args.size) {
            val ownerArg = args[startIndex]
            owner = resolveElementArg(ownerArg) ?: owner
        }
        return owner
    }

    // region Model operations

    private fun invokeModel(name: String, args: Array<Any?>): Any? =
        when (name.trim().lowercase()) {
            "getroot" -> getModelRoot()
            "vertical" -> vertical(args)
            "transverse" -> transverse(args)
            "getbyqualifiedname" -> getByQualifiedName(args)
            "getelementsbyname" -> getElementsByName(args)
            "getelementbyid" -> getElementByID(args)
            "assignstereotypeicon" -> assignStereotypeIcon(args)
            "assignelementimage" -> assignElementImage(args)
            "remove" -> modelRemove(args)
            "set" -> modelSet(args)
            "portcontext" -> portContext(args)
            else -> throw IllegalArgumentException("Unknown model MCP operation: $name")
        }

    private fun getModelRoot(): Map<String, Any?> {
        val project = requireOpenProject()
        val root = project.primaryModel as? Element
            ?: throw IllegalStateException("Project has no primary model")
        return elementInfo(root)
    }

    private fun assignStereotypeIcon(args: Array<Any?>): Map<String, Any?> {
        val stereotypeElement = resolveElementArg(args.getOrNull(0))
            ?: throw IllegalArgumentException("assignStereotypeIcon requires stereotype element id as first argument")
        if (stereotypeElement !is Stereotype) {
            throw IllegalArgumentException("Element is not a Stereotype: ${stereotypeElement.humanName}")
        }
        val imagePath = coerceStringValue(args.getOrNull(1))
        if (imagePath.isBlank()) {
            throw IllegalArgumentException("assignStereotypeIcon requires icon file path as second argument")
        }
        val imageFile = File(imagePath)
        if (!imageFile.isFile) {
            throw IllegalArgumentException("Icon file not found: ${imageFile.absolutePath}")
        }
        return McpSessionExecutor.execute("MCP:model:assignStereotypeIcon") {
            val project = requireOpenProject()
            val image = ModelHelperInternal.createImage(project.elementsFactory, listOf(imageFile))
            if (image != null) {
                stereotypeElement.icon.add(image)
            }
            stereotypeIconSummary(stereotypeElement)
        }
    }

    internal fun stereotypeIconSummary(stereotype: Stereotype): Map<String, Any?> =
        elementInfo(stereotype).toMutableMap().apply {
            put("hasIcon", stereotype.hasIcon())
            stereotype.icon.firstOrNull()?.let { img ->
                put("iconLocation", img.location)
                put("iconFormat", img.format)
            }
        }

    private fun assignElementImage(args: Array<Any?>): Map<String, Any?> {
        val targetElement = resolveElementArg(args.getOrNull(0))
            ?: throw IllegalArgumentException("assignElementImage requires element id as first argument")
        val imagePath = coerceStringValue(args.getOrNull(1))
        if (imagePath.isBlank()) {
            throw IllegalArgumentException("assignElementImage requires image file path as second argument")
        }
        val imageFile = File(imagePath)
        if (!imageFile.isFile) {
            throw IllegalArgumentException("Image file not found: ${imageFile.absolutePath}")
        }
        return McpSessionExecutor.execute("MCP:model:assignElementImage") {
            val project = requireOpenProject()
            val image = ModelHelperInternal.createImage(project.elementsFactory, listOf(imageFile))
            ElementImageHelper.setCustomImageInformation(targetElement, image)
            elementCustomImageSummary(targetElement)
        }
    }

    private fun elementCustomImageSummary(element: Element): Map<String, Any?> =
        elementInfo(element).toMutableMap().apply {
            ElementImageHelper.getCustomImageInformation(element)?.let { info ->
                put("customImageContent", info.content?.take(80))
                put("customImageLocation", info.location)
                put("customImageFormat", info.format)
            }
        }

    private fun modelRemove(args: Array<Any?>): Map<String, Any?> {
        val element = resolveElementArg(args.firstOrNull())
            ?: throw IllegalArgumentException("remove requires element id as first argument")
        val before = elementInfo(element)
        McpSessionExecutor.execute("MCP:model:remove") {
            ModelElementsManager.getInstance().removeElement(element)
        }
        return linkedMapOf(
            "removed" to true,
            "element" to before,
        )
    }

    private fun modelSet(args: Array<Any?>): Map<String, Any?> {
        val element = resolveElementArg(args.getOrNull(0))
            ?: throw IllegalArgumentException("set requires element id as first argument")
        val propertyName = args.getOrNull(1) as? String
            ?: throw IllegalArgumentException("set requires property name as second argument")
        val valueArg = args.getOrNull(2)
        return McpSessionExecutor.execute("MCP:model:set") {
            applyModelProperty(element, propertyName, valueArg)
            elementInfo(element)
        }
    }

    private fun applyModelProperty(element: Element, propertyName: String, valueArg: Any?) {
        if (propertyName.equals("name", ignoreCase = true)) {
            val namedElement = element as? NamedElement
                ?: throw IllegalArgumentException("Element is not a NamedElement")
            namedElement.name = coerceStringValue(valueArg)
            return
        }
        val setterName = "set" + propertyName.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
        }
        val setter = findSingleArgumentSetter(element.javaClass, setterName)
            ?: throw IllegalArgumentException("No setter $setterName on ${element.javaClass.simpleName}")
        val paramType = setter.parameterTypes[0]
        val value = coercePropertyValue(valueArg, paramType)
        try {
            setter.isAccessible = true
            setter.invoke(element, value)
        } catch (ex: ReflectiveOperationException) {
            throw IllegalStateException("Failed to invoke ${setter.name}", ex)
        }
    }

    private fun findSingleArgumentSetter(type: Class<*>, setterName: String): Method? {
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            for (method in current.declaredMethods) {
                if (method.name == setterName && method.parameterCount == 1 && Modifier.isPublic(method.modifiers)) {
                    return method
                }
            }
            current = current.superclass
        }
        return null
    }

    private fun coerceStringValue(valueArg: Any?): String = when (valueArg) {
        null -> ""
        is String -> valueArg
        else -> valueArg.toString()
    }

    private fun coercePropertyValue(valueArg: Any?, paramType: Class<*>): Any? {
        if (valueArg == null) return null
        if (paramType.isAssignableFrom(valueArg::class.java)) return valueArg
        if (Element::class.java.isAssignableFrom(paramType)) {
            val resolved = (valueArg as? Element) ?: resolveElementArg(valueArg)
            if (resolved != null && paramType.isAssignableFrom(resolved::class.java)) return resolved
            throw IllegalArgumentException("Expected element reference for property of type ${paramType.simpleName}")
        }
        return when (paramType) {
            String::class.java -> coerceStringValue(valueArg)
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> when (valueArg) {
                is Boolean -> valueArg
                is String -> valueArg.equals("true", ignoreCase = true)
                else -> throw IllegalArgumentException("Expected boolean for ${paramType.simpleName}")
            }
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> when (valueArg) {
                is Number -> valueArg.toInt()
                is String -> valueArg.toInt()
                else -> throw IllegalArgumentException("Expected int for ${paramType.simpleName}")
            }
            else -> throw IllegalArgumentException(
                "Unsupported property value type ${paramType.simpleName} from ${valueArg::class.java.simpleName}",
            )
        }
    }

    // endregion

    // region Diagram tools

    private fun presentAllDiagrams(): List<Map<String, Any?>> {
        val project = requireOpenProject()
        val root = project.primaryModel as? Element
            ?: throw IllegalStateException("Project has no primary model")
        return collectOwnedRecursive(root)
            .filterIsInstance<Diagram>()
            .map { diagram ->
                try {
                    presentDiagram(diagram)
                } catch (ex: Exception) {
                    val cause = ex.cause ?: ex
                    linkedMapOf(
                        "diagramId" to diagram.id,
                        "diagramName" to diagram.humanName,
                        "error" to (cause.message ?: cause.javaClass.simpleName),
                    )
                }
            }
    }

    private fun presentDiagram(diagram: Diagram): Map<String, Any?> {
        // The diagram is opened before the session task runs.
        SysMLDiagramFactory.open(diagram)
        val summary = McpSessionExecutor.execute("MCP:diagram:present") {
            DiagramPresenter.display(diagram)
        }.toMutableMap()
        val displayed = summary["displayed"] as? Int ?: 0
        val strategy = if (displayed > 0) {
            DiagramPresenter.layoutWith(diagram)
        } else {
            null
        }
        summary["layout"] = strategy != null
        summary["layoutStrategy"] = strategy
        return summary
    }

    private fun layoutDiagram(args: Array<Any?>): Map<String, Any?> {
        val diagramArg = args.firstOrNull()
        val target = if (diagramArg != null) {
            resolveElementArg(diagramArg) as? Diagram
                ?: throw IllegalArgumentException("diagram layout requires a diagram element id")
        } else {
            OMFUtils.getActiveDiagram()?.diagram
                ?: throw IllegalStateException("diagram layout: no diagram id and no active diagram")
        }
        val strategy = DiagramPresenter.layoutWith(target)
        return linkedMapOf(
            "diagramId" to target.id,
            "diagramName" to target.humanName,
            "layoutStrategy" to strategy,
            "report" to DiagramLayouts.getLastReport(),
        )
    }

    private fun exportDiagramImage(args: Array<Any?>): Map<String, Any?> {
        val diagram = resolveElementArg(args.firstOrNull()) as? Diagram
            ?: throw IllegalArgumentException("diagram exportImage requires a diagram element id")
        val path = (args.getOrNull(1) as? String)
            ?: throw IllegalArgumentException(
                "diagram exportImage requires an absolute file path as second argument")
        val file = File(path)
        if (!file.isAbsolute) {
            throw IllegalArgumentException("diagram exportImage: path must be absolute, got $path")
        }
        // ImageExporter format code: SVG for .svg file names, PNG otherwise
        val format = if (file.name.lowercase().endsWith(".svg")) {
            ImageExporter.SVG
        } else {
            ImageExporter.PNG
        }
        SysMLDiagramFactory.open(diagram)
        val diagramPe = requireOpenProject().getDiagram(diagram)
            ?: throw IllegalStateException("No presentation for diagram ${diagram.humanName}")
        file.parentFile?.mkdirs()
        val bounds = ImageExporter.export(diagramPe, format, file)
        return linkedMapOf(
            "diagramId" to diagram.id,
            "file" to file.absolutePath,
            "width" to bounds?.width,
            "height" to bounds?.height,
        )
    }

    // endregion

    /*
     * Routes MCP diagram and browser operation names to handlers that read or change the selection,
     * and that open, create, lay out, highlight and export diagrams. Each handler returns ordered maps
     * built from model elements and symbols. Operation names are trimmed and lowercased before
     * matching, and unknown names throw IllegalArgumentException. Loose arguments are turned into
     * elements through resolveElementArg, and results are built with elementInfo, presentationInfo and
     * describeDiagram. Diagram creation runs through McpSessionExecutor.execute.
     */
    // Dispatches diagram and browser operations and builds their result maps.

    /**
     * Matching ignores case and surrounding spaces, so " PresentAll " reaches the "presentall"
     * branch. Where a diagram is needed, args[0] must resolve to a Diagram, or the call throws.
     */
    private fun invokeDiagram(name: String, args: Array<Any?>): Any? = when (name.trim().lowercase(Locale.ROOT)) {
        "list" -> SysMLDiagramFactory.list()
        "getselection" -> diagramGetSelection()
        "present" -> presentDiagram(resolveElementArg(args.getOrNull(0)) as? Diagram
            ?: throw IllegalArgumentException("diagram present requires a diagram element id"))
        "open" -> {
            val diagram = resolveElementArg(args.getOrNull(0)) as? Diagram
                ?: throw IllegalArgumentException("diagram open requires a diagram element id")
            // The diagram is opened first, and then its element info is returned.
            SysMLDiagramFactory.open(diagram)
            elementInfo(diagram)
        }
        "presentall" -> presentAllDiagrams()
        "select" -> diagramSelect(args, highlight = false)
        "highlight" -> diagramSelect(args, highlight = true)
        "clearhighlight" -> {
            // The diagram argument is optional here: with no args[0], or one that is not a
            // diagram, diagramPe is null and null is passed to DiagramHighlighter.clear.
            val diagram = (args.getOrNull(0)?.let { resolveElementArg(it) as? Diagram })
            val diagramPe = diagram?.let { requireOpenProject().getDiagram(it) }
            val removed = DiagramHighlighter.clear(diagramPe)
            linkedMapOf("removed" to removed)
        }
        "create" -> {
            val diagramType = args.getOrNull(0) as? String
                ?: throw IllegalArgumentException("diagram create requires diagram type as first argument")
            // Arguments are read by position: type, owner id, then an optional name, which stays
            // null when args[2] is missing or is not a string.
            val owner = resolveElementArg(args.getOrNull(1))
                ?: throw IllegalArgumentException("diagram create requires owner element id as second argument")
            val diagramName = args.getOrNull(2) as? String
            // The factory call runs inside McpSessionExecutor.execute under the label
            // "MCP:diagram:create".
            val diagram = McpSessionExecutor.execute("MCP:diagram:create") {
                SysMLDiagramFactory.create(diagramType, owner, diagramName)
            }
            elementInfo(diagram)
        }
        "layout" -> layoutDiagram(args)
        "exportimage" -> exportDiagramImage(args)
        else -> throw IllegalArgumentException("Unknown diagram MCP operation: $name")
    }

    private fun getElementByID(args: Array<Any?>): Map<String, Any?> {
        // Throws when args[0] is missing or resolves to no element.
        val element = resolveElementArg(args.getOrNull(0))
            ?: throw IllegalArgumentException(
                "getElementByID requires an element id string or {\"elementId\":\"...\"}",
            )
        return elementInfo(element)
    }

    private fun invokeBrowser(name: String, args: Array<Any?>): Any? = when (name.trim().lowercase(Locale.ROOT)) {
        "getselection" -> browserGetSelection()
        "select" -> browserSelect(args)
        "selectbyname" -> browserSelectByName(args)
        else -> throw IllegalArgumentException("Unknown browser MCP operation: $name")
    }

    private fun browserGetSelection(): Map<String, Any?> {
        // Called only for its check; the returned project is not used.
        requireOpenProject()
        val elements = OMFUtils.getSelectedBrowserElements()
        return linkedMapOf(
            "source" to "browser",
            "elements" to elements.map { elementInfo(it) },
        )
    }

    private fun diagramGetSelection(): Map<String, Any?> {
        requireOpenProject()
        val diagramPe = OMFUtils.getActiveDiagram()
        val presentations = OMFUtils.getSelectedDiagramPresentationElements()
        // Several selected symbols of one element yield a single entry, kept in first-seen order,
        // and symbols with no model element are skipped.
        val byId = LinkedHashMap<String, Element>()
        for (pe in presentations) {
            val element = pe.element ?: continue
            byId.putIfAbsent(element.id, element)
        }
        return linkedMapOf(
            "source" to "diagram",
            "diagram" to diagramPe?.let { describeDiagram(it) },
            "presentations" to presentations.map { presentationInfo(it) },
            "elements" to byId.values.map { elementInfo(it) },
        )
    }

    // Opens the diagram, selects the symbols of the target elements and, for highlight,
    // animates them with DiagramHighlighter.highlight.

    @Suppress("UNCHECKED_CAST")
    private fun diagramSelect(args: Array<Any?>, highlight: Boolean): Map<String, Any?> {
        val project = requireOpenProject()
        // Forms accepted: (targets), (targets, options), (diagramId, targets), (diagramId, targets, options).
        val secondIsTarget = args.getOrNull(1) != null &&
            (args[1] !is Map<*, *> || (args[1] as Map<*, *>).containsKey("elementId"))
        // args[0] is tried as a diagram only when args[1] looks like a target, meaning non-null
        // and either not a map or a map holding "elementId". For ("d1", "e1") d1 is the diagram
        // and e1 the target. For ("e1", {"color": ...}) e1 is the target and the map holds the
        // options. If args[0] does not resolve to a Diagram, args[0] becomes the target and
        // args[1] is used as options only if it is a map.
        val diagramFromArg =
            if (secondIsTarget) resolveElementArg(args[0]) as? Diagram else null
        val target = if (diagramFromArg != null) args.getOrNull(1) else args.getOrNull(0)
        val options = ((if (diagramFromArg != null) args.getOrNull(2) else args.getOrNull(1)) as? Map<String, Any?>)
            ?: emptyMap()

        // List entries may be Element objects or ids. Entries that do not resolve are dropped, and
        // toSet removes duplicates.
        val targets = when (target) {
            is List<*> -> target.mapNotNull { (it as? Element) ?: resolveElementArg(it) }
            null -> emptyList()
            else -> listOfNotNull((target as? Element) ?: resolveElementArg(target))
        }.toSet()
        require(targets.isNotEmpty()) {
            "diagram ${if (highlight) "highlight" else "select"} requires an element id or a list of them"
        }

        // The diagram is taken from the explicit argument first, then from options.diagram, which
        // throws if it is not a diagram, and last from the active diagram.
        val diagram = diagramFromArg
            ?: (options["diagram"]?.let { resolveElementArg(it) as? Diagram
                ?: throw IllegalArgumentException("options.diagram is not a diagram") }
                ?: OMFUtils.getActiveDiagram()?.diagram)
            ?: throw IllegalArgumentException(
                "No active diagram: pass the diagram id first or as options.diagram",
            )

        SysMLDiagramFactory.open(diagram)
        val diagramPe = project.getDiagram(diagram)
            ?: throw IllegalStateException("No presentation for diagram ${diagram.humanName}")

        // A symbol is kept only when its parent symbol does not show the same element, so nested
        // symbols of one element are not reported twice.
        val symbols = diagramPe.allSymbols()
            .filter { it.element in targets && it.parent?.element != it.element }
        val matched = symbols.mapNotNull { it.element }.toSet()

        if (symbols.isNotEmpty()) {
            // Select the symbols unless a highlight call opts out with select=false.
            if (!highlight || options["select"] != false) {
                // Plain select always selects. Highlight selects unless options.select is exactly
                // false.
                DiagramHighlighter.select(diagramPe, symbols)
            }
            if (highlight) {
                // A default Options supplies every value that is absent or of the wrong type. For
                // example, blinks 3.0 becomes 3, while a string "3" falls back to the default.
                val d = DiagramHighlighter.Options()
                DiagramHighlighter.highlight(
                    diagramPe,
                    symbols,
                    DiagramHighlighter.Options(
                        color = options["color"]?.let { toColor(it) } ?: d.color,
                        blinks = (options["blinks"] as? Number)?.toInt() ?: d.blinks,
                        intervalMs = (options["intervalMs"] as? Number)?.toInt() ?: d.intervalMs,
                        durationMs = (options["durationMs"] as? Number)?.toInt() ?: d.durationMs,
                        fadeMs = (options["fadeMs"] as? Number)?.toInt() ?: d.fadeMs,
                        keep = options["keep"] as? Boolean ?: d.keep,
                    ),
                )
            }
        }

        // "missing" lists the targets that have no matching symbol on this diagram.
        return linkedMapOf(
            "diagram" to describeDiagram(diagramPe),
            "symbols" to symbols.map { presentationInfo(it) },
            "missing" to (targets - matched).map { elementInfo(it) },
        )
    }

    private fun presentationInfo(presentation: PresentationElement): Map<String, Any?> {
        // When the symbol has no model element, both elementId and element are null.
        val element = presentation.element
        return linkedMapOf(
            "id" to presentation.id,
            "humanName" to presentation.humanName,
            "elementId" to element?.id,
            "element" to element?.let { elementInfo(it) },
        )
    }

    /*
     * Looks up elements of the open project by id, name, qualified name or owner path, and returns
     * each as an info map, selecting it in the containment tree for the browser requests. Arguments
     * arrive as untyped arrays whose entries may be an Element, an id string or a map, and
     * resolveElementArg and verticalOptions turn them into elements and flags. Name lookups all go
     * through collectByName, which tries the finder first and falls back to a breadth-first walk by
     * collectOwnedRecursive. When several elements share a name, browserSelectByName breaks the tie by
     * scoring each one's owner name chain against a requested path. Failures throw
     * IllegalArgumentException with short messages. This part holds no fields, so every call reads
     * the open project again through requireOpenProject.
     */

    private fun browserSelect(args: Array<Any?>): Map<String, Any?> {
        // resolveElementArg already throws for an id that matches nothing, so this message covers
        // only a missing first argument, an unsupported one, or a map without an id key.
        val element = resolveElementArg(args.firstOrNull())
            ?: throw IllegalArgumentException("browser select requires element id")
        OMFUtils.selectElementInContainmentTree(element.getID())
        return elementInfo(element)
    }

    private fun browserSelectByName(args: Array<Any?>): Map<String, Any?> {
        // A first argument that is not a map gets the same error as a missing one.
        val request = SelectByName.parseRequest(args.firstOrNull() as? Map<*, *>
            ?: throw IllegalArgumentException("selectByName requires a single argument object"))

        val candidates = findElementsByNameAndType(request.name, request.typeKey)
        if (candidates.isEmpty()) {
            throw IllegalArgumentException("not-found")
        }
        // A unique name and type match is selected at once, with no path scoring.
        if (candidates.size == 1) {
            val element = candidates.single()
            OMFUtils.selectElementInContainmentTree(element.getID())
            return elementInfo(element)
        }

        // Each chain lists names from the top down, for example ["Hydraulics", "Pump"] for a Pump
        // owned by package Hydraulics directly under the model.
        val chains = candidates.map { nameChainFromElement(it) }
        val winnerIndexes = SelectByName.winnersByPathScore(chains, request.path)
        val winners = winnerIndexes.map { candidates[it] }
        return if (winners.size == 1) {
            val element = winners.single()
            OMFUtils.selectElementInContainmentTree(element.getID())
            elementInfo(element)
        } else {
            // All tied winners are selected before the throw, so the user can see the clash in the
            // tree.
            OMFUtils.selectElementsInContainmentTree(winners)
            throw IllegalArgumentException("ambiguous")
        }
    }

    /**
     * Keyed by element id in insertion order, so an element reached through more than one model is
     * kept only once.
     */
    private fun collectByName(name: String): LinkedHashMap<String, Element> {
        val project = requireOpenProject()
        val foundById = LinkedHashMap<String, Element>()
        for (model in project.models) {
            val byName = Finder.byNameAllRecursively<Element>()
                .find(model, arrayOf<Class<*>>(NamedElement::class.java), name)
            for (candidate in byName) {
                // Keeps only finder results whose name equals the request exactly.
                if ((candidate as? NamedElement)?.name == name) {
                    foundById[candidate.getID()] = candidate
                }
            }
        }
        // Fall back to a full traversal of every model when the finder found nothing
        if (foundById.isEmpty()) {
            for (root in project.models) {
                for (element in collectOwnedRecursive(root)) {
                    if ((element as? NamedElement)?.name == name) {
                        foundById[element.getID()] = element
                    }
                }
            }
        }
        return LinkedHashMap(foundById)
    }

    /**
     * The type check uses SelectByName.humanTypeMatches against the element's humanType; the name
     * check repeats the one collectByName already made.
     */
    private fun findElementsByNameAndType(name: String, typeKey: String): List<Element> {
        val matches = collectByName(name)
        return matches.values.filter {
            it is NamedElement &&
                it.name == name &&
                SelectByName.humanTypeMatches(typeKey, it.humanType)
        }
    }

    /**
     * Climbs owners up to, but not including, the first Model owner, so the model's own name never
     * joins the chain, and unnamed ancestors add nothing.
     */
    private fun nameChainFromElement(element: Element): List<String> {
        val namesLeafFirst = mutableListOf<String>()
        var current: Element? = element
        while (current != null) {
            (current as? NamedElement)?.name?.let { namesLeafFirst.add(it) }
            val owner = current.owner
            if (owner == null || owner is Model) {
                break
            }
            current = owner
        }
        // asReversed gives a root-first view of the list without copying it.
        return namesLeafFirst.asReversed()
    }

    private fun qualifiedNameOf(element: Element): String {
        val out = StringBuilder()
        ComparatorUtils.toQualifiedName(element, out)
        return out.toString()
    }

    /**
     * Returns root for an empty path and null at the first segment with no matching owned child;
     * among same-named children the first one wins.
     */
    private fun findByPathSegments(root: Element, segments: List<String>): Element? {
        if (segments.isEmpty()) {
            return root
        }
        var current: Element = root
        for (segment in segments) {
            // A leading "Model" segment names the root itself and is skipped
            if (segment == "Model" && (current as? NamedElement)?.name == "Model") {
                continue
            }
            // The skip is tested at every step, so any "Model" segment is dropped while the
            // current element is named Model, not only a leading one.
            current = current.ownedElement
                .firstOrNull { (it as? NamedElement)?.name == segment }
                ?: return null
        }
        return current
    }

    /**
     * For each model it tries three things in turn: comparing every descendant's computed
     * qualified name, then the root itself, then a segment-by-segment walk. The first match across
     * models is returned.
     */
    private fun getByQualifiedName(args: Array<Any?>): Map<String, Any?> {
        val qualifiedName = firstStringArg(args)?.trim()
            ?: throw IllegalArgumentException("getByQualifiedName requires qualified name string")
        val project = requireOpenProject()
        // Empty pieces are dropped, so "A::::B" walks as ["A", "B"].
        val segments = qualifiedName.split("::").filter { it.isNotEmpty() }

        for (root in project.models) {
            // Computes a qualified name for every descendant, so the cost grows with the size of
            // the model.
            collectOwnedRecursive(root).firstOrNull { qualifiedNameOf(it) == qualifiedName }?.let {
                return elementInfo(it)
            }
            if (qualifiedNameOf(root) == qualifiedName) {
                return elementInfo(root)
            }
            findByPathSegments(root, segments)?.let { return elementInfo(it) }
        }
        throw IllegalArgumentException("No element for qualified name: $qualifiedName")
    }

    private fun getElementsByName(args: Array<Any?>): List<Map<String, Any?>> {
        // Accepts either a plain string or a map carrying a "name" entry.
        val name = firstStringArg(args)
            ?: (args.firstOrNull() as? Map<*, *>)?.get("name") as? String
            ?: throw IllegalArgumentException("getElementsByName requires a name string")
        return collectByName(name).values.map(::elementInfo)
    }

    private fun vertical(args: Array<Any?>): Any {
        val element = resolveElementArg(args.firstOrNull())
            ?: throw IllegalArgumentException("vertical requires an element id")
        val options = verticalOptions(args)
        val direction = (options["direction"] as? String ?: "children").trim().lowercase()
        // Only a Boolean true or the string "true", in any case, turns recursion on; anything else
        // means false.
        val recursive = when (val value = options["recursive"]) {
            is Boolean -> value
            is String -> value.equals("true", ignoreCase = true)
            else -> false
        }
        val includeProfiles = when (val value = options["includeProfiles"]) {
            is Boolean -> value
            is String -> value.equals("true", ignoreCase = true)
            else -> false
        }
        // "children", "owned" and "child" are aliases; recursive mode lists all descendants
        // breadth-first before filtering.
        return when (direction) {
            "children", "owned", "child" -> {
                val children = if (recursive) {
                    collectOwnedRecursive(element)
                } else {
                    element.ownedElement
                }
                children
                    .filter { shouldIncludeInVerticalChild(it, includeProfiles) }
                    .map(::elementInfo)
            }
            "ancestors" -> {
                val result = mutableListOf<Map<String, Any?>>()
                // Ancestors are listed nearest owner first, up to the top of the tree.
                var current: Element? = element.owner
                while (current != null) {
                    result.add(elementInfo(current))
                    current = current.owner
                }
                result
            }
            "owner" -> element.owner?.let { elementInfo(it) } ?: emptyMap<String, Any>()
            else -> throw IllegalArgumentException("Unknown vertical direction '$direction' (use children, owner, or ancestors)")
        }
    }

    /**
     * Breadth-first and excluding root itself, so results come level by level: all direct
     * children, then grandchildren, and so on.
     */
    private fun collectOwnedRecursive(root: Element): List<Element> {
        val result = mutableListOf<Element>()
        val queue = ArrayDeque<Element>()
        queue.addAll(root.ownedElement)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            result.add(current)
            queue.addAll(current.ownedElement)
        }
        return result
    }

    private fun transverse(args: Array<Any?>): List<Map<String, Any?>> {
        val element = resolveElementArg(args.firstOrNull())
            ?: throw IllegalArgumentException("transverse requires an element id")
        // Keyed by related element id, so an element linked by several relationships appears once
        // and carries the last relationship processed.
        val related = mutableMapOf<String, Map<String, Any?>>()
        element.get_relationshipOfRelatedElement().forEach { relationship ->
            val relationshipMetaclass = relationship.classType?.simpleName
                ?: relationship.humanType
                ?: relationship.javaClass.simpleName
            relationship.relatedElement.forEach { relatedElement ->
                if (relatedElement !== element) {
                    val info = elementInfo(relatedElement).toMutableMap()
                    info["relationship"] = relationshipMetaclass
                    info["relationshipId"] = relationship.getID()
                    related[relatedElement.getID()] = info
                }
            }
        }
        return related.values.toList()
    }

    /**
     * An unknown id throws rather than returning null; null comes back only for a map with neither
     * id key or an unsupported value type.
     */
    private fun resolveElementArg(value: Any?): Element? {
        return when (value) {
            is Element -> value
            is String -> requireOpenProject().getElementByID(value) as? Element
                ?: throw IllegalArgumentException("No element for id $value")
            is Map<*, *> -> {
                // "elementId" takes precedence over "id".
                val id = value["elementId"] as? String ?: value["id"] as? String
                id?.let {
                    requireOpenProject().getElementByID(it) as? Element
                        ?: throw IllegalArgumentException("No element for id $it")
                }
            }
            else -> null
        }
    }

    /**
     * A non-empty option map at index 1, then at index 2, wins. Otherwise the positional form is
     * used, for example ["id", "ancestors", true]: a direction string at index 1 and a Boolean at
     * index 2.
     */
    private fun verticalOptions(args: Array<Any?>): Map<String, Any?> {
        namedOptions(args.getOrNull(1)).takeIf { it.isNotEmpty() }?.let { return it }
        namedOptions(args.getOrNull(2)).takeIf { it.isNotEmpty() }?.let { return it }
        val direction = args.getOrNull(1) as? String
        val recursive = args.getOrNull(2)
        return buildMap {
            if (direction != null) {
                put("direction", direction)
            }
            // A positional string "true" at index 2 is ignored here, because only a real Boolean
            // is kept.
            if (recursive is Boolean) {
                put("recursive", recursive)
            }
        }
    }

    /*
     * Builds map-shaped descriptors of model elements for MCP tool replies, reads a port's interface
     * block and its flow properties, and colors the symbols of chosen elements on a diagram. Tool
     * arguments arrive as an untyped array and are resolved to elements first. The coloring path
     * validates the arguments and parses the color, opens the diagram, and walks its whole symbol
     * tree. It then applies the color reflectively inside a named session and reports which targets
     * got no colored symbol. Every result is an insertion-ordered map built from elementInfo, so keys
     * appear in a fixed order. This part holds no fields; each helper derives its result only from
     * its arguments and the elements they resolve to.
     */

    /**
     * Predicate: should we include this element in a vertical child listing? The rule:
     *  - Profile and ProfileApplication elements are excluded unless [includeProfiles] is true.
     *  - read-only elements (editable state = false) are excluded.
     */
    private fun shouldIncludeInVerticalChild(element: Element, includeProfiles: Boolean): Boolean {
        // The profile test runs first, so a Profile or ProfileApplication is dropped even when it
        // is editable.
        if (!includeProfiles && (element is Profile || element is ProfileApplication)) return false
        // if the editable state cannot be read, the element is kept
        return runCatching { element.isEditable }.getOrDefault(true)
    }

    /**
     * Predicate: is this factory method safe to expose through MCP? Excludes:
     *   - `reInitFactory()`
     *   - `get*()` methods
     */
    private fun isFactoryMethodExposed(methodName: String): Boolean {
        // Only this exact name is matched, so a name such as "reInitFactoryFor" would still be
        // exposed.
        if (methodName == "reInitFactory") return false
        // Any name with this prefix is hidden, including ones like "getting" that are not getters.
        if (methodName.startsWith("get")) return false
        return true
    }

    /**
     * Convert a map into the `Map<String, Any?>` shape expected by SysMLDiagramFactory's
     * options variants, using the string form of each key.
     * Returns an empty map for any input that is not a map.
     */
    private fun namedOptions(value: Any?): Map<String, Any?> = when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        else -> emptyMap()
    }

    /**
     * Compact metadata view of an element: id, names, metaclass, owner and, for typed
     * elements, the type.
     */
    private fun elementInfo(element: Element): Map<String, Any?> {
        // Falls back from the class type's simple name to the human type and then to the Java
        // class name, so metaclass always gets a value.
        val metaClass = element.classType?.simpleName ?: element.humanType ?: element.javaClass.simpleName
        // Insertion order is kept, so the map always iterates as id, humanName, metaclass,
        // ownerId, name.
        val info = linkedMapOf<String, Any?>(
            "id" to element.id,
            "humanName" to element.humanName,
            "metaclass" to metaClass,
            "ownerId" to element.owner?.id,
            "name" to (element as? NamedElement)?.name,
        )
        (element as? TypedElement)?.type?.let {
            // These keys are added only when a typed element actually has a type; otherwise they
            // are absent rather than null.
            info["typeId"] = it.id
            info["typeName"] = (it as? NamedElement)?.name
        }
        return info
    }

    /**
     * Returns the port's interfaceBlock + flow properties + their directions + their
     * signal types.
     *
     * Args: portId -> Port element
     *
     * Response: descriptor with `port`, `interfaceBlock`, `flowProperties`
     * (each with id, name, direction, signalId, signalName).
     */
    private fun portContext(args: Array<Any?>): Map<String, Any?> {
        // A missing first argument or any element that is not a Port leads to the exception below.
        val port = resolveElementArg(args.firstOrNull()) as? Port
            ?: throw IllegalArgumentException("portContext requires a ProxyPort element id")
        // When the port's type is not a Class, interfaceBlock is null and flowProperties stays an
        // empty list, but a reply is still returned.
        val interfaceBlock = port.type as? com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
        val flows = mutableListOf<Map<String, Any?>>()
        if (interfaceBlock != null) {
            val sysml = com.brinera.omf.omf_core_framework.utils.profile.Profile._getSysml()
            // Only the block's directly owned elements are scanned, keeping properties that carry
            // the SysML flow property stereotype.
            val flowProps = interfaceBlock.ownedElement
                .filterIsInstance<Property>()
                .filter { sysml.flowProperty().`is`(it) }
            for (fp in flowProps) {
                val direction = sysml.flowProperty().getDirection(fp)
                // Any direction other than the three listed kinds, including null, is reported as
                // a null direction.
                val dirString = when (direction) {
                    com.nomagic.magicdraw.sysml.util.SysMLProfile.FlowDirectionKindEnum.IN -> "in"
                    com.nomagic.magicdraw.sysml.util.SysMLProfile.FlowDirectionKindEnum.OUT -> "out"
                    com.nomagic.magicdraw.sysml.util.SysMLProfile.FlowDirectionKindEnum.INOUT -> "inout"
                    else -> null
                }
                // A flow property whose type is not a Signal is still listed, with null signalId
                // and signalName.
                val typeSignal = fp.type as? Signal
                flows.add(linkedMapOf(
                    "flowPropertyId" to fp.id,
                    "flowPropertyName" to fp.name,
                    "direction" to dirString,
                    "signalId" to typeSignal?.id,
                    "signalName" to typeSignal?.name,
                ))
            }
        }
        return linkedMapOf(
            "port" to elementInfo(port),
            "interfaceBlock" to interfaceBlock?.let { elementInfo(it) },
            "flowProperties" to flows,
        )
    }

    // setElementFillColor / setElementLineColor are batch tools: one call covers a list of
    // elements that all get the same color.

    private fun toColor(value: Any?): Color = when (value) {
        is Color -> value
        is Number -> Color(value.toInt())
        is String -> Color(Integer.parseInt(value.trim().removePrefix("#"), 16))
        else -> throw IllegalArgumentException(
            "Color argument must be java.awt.Color, RGB int or \"#rrggbb\""
        )
    }

    /**
     * Sets the fill or line color of the symbols of a list of elements within a diagram.
     *
     * Args: diagramId -> Diagram, elements -> [Element] (or a single Element),
     * color -> Color/RGB/"#rrggbb", [fill] -> true for fill color / false for line color.
     *
     * Skips symbols nested in a symbol of the same element. Returns the number of colored
     * symbols and the target elements that had no colored symbol.
     */
    private fun colorElementsOnDiagram(args: Array<Any?>, fill: Boolean): Map<String, Any?> {
        // Fill or line is chosen by the caller through the fill flag, so only diagram, targets and
        // color come from the arguments.
        if (args.size < 3) throw IllegalArgumentException(
            "setElementFillColor / setElementLineColor require diagram, element (or list) and color"
        )
        val diagram = resolveElementArg(args[0]) as? Diagram
            ?: throw IllegalArgumentException("First argument must be a diagram element id")
        val targetsRaw = args[1]
        // List items may be Elements or ids; entries that resolve to nothing are dropped, and
        // toSet collapses duplicates.
        val targets = when (targetsRaw) {
            is List<*> -> targetsRaw.mapNotNull { (it as? Element) ?: resolveElementArg(it) }
            else -> listOfNotNull((targetsRaw as? Element) ?: resolveElementArg(targetsRaw))
        }.toSet()
        // The color is parsed before the diagram is opened, so a bad color such as "#zz0000" fails
        // without touching the diagram; "#FF8000" gives red 255, green 128, blue 0.
        val color = toColor(args[2])
        SysMLDiagramFactory.open(diagram)
        val diagramPE = requireOpenProject().getDiagram(diagram)
            ?: throw IllegalStateException("No presentation for diagram ${diagram.humanName}")
        // The walk covers every nested symbol, so a target shown several times on the diagram is
        // colored once per qualifying symbol.
        val matchingPEs = diagramPE.allSymbols().filter { pe ->
            val e = pe.element ?: return@filter false
            val eligible = e in targets
            // skip symbols whose parent symbol shows the same element
            eligible && pe.parent?.element != e
        }
        // Only symbols whose color call returned normally are recorded.
        val colored = mutableListOf<PresentationElement>()
        McpSessionExecutor.execute("MCP:color:${if (fill) "setElementFillColor" else "setElementLineColor"}") {
            // Each symbol is wrapped separately, so one unsupported symbol does not stop the rest,
            // and its failure is dropped silently.
            matchingPEs.forEach { pe ->
                runCatching { invokePresentationColor(pe, if (fill) "setFillColor" else "setLineColor", color) }
                    .onSuccess { colored.add(pe) }
            }
        }
        // For targets {A, B, C} where two A symbols and one B symbol succeed, colored is 3 and
        // missing lists only C.
        val found = colored.mapNotNull { it.element }.toSet()
        val missing = targets - found
        return linkedMapOf<String, Any?>(
            "diagramId" to diagram.id,
            "colored" to colored.size,
            "missing" to missing.map { elementInfo(it) },
        )
    }

    /** Pre-order flatten of the transitive presentation tree. */
    private fun PresentationElement.allSymbols(): List<PresentationElement> {
        // Pre-order: each child is added before its own children, and the receiver itself is never
        // included.
        val out = mutableListOf<PresentationElement>()
        fun walk(pe: PresentationElement) {
            for (child in pe.presentationElements) {
                out.add(child)
                walk(child)
            }
        }
        walk(this)
        return out
    }

    private fun invokePresentationColor(pe: PresentationElement, methodName: String, color: Color) {
        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // Color.
            val method = pe.javaClass.getMethod(methodName, Color::class.java)
            method.invoke(pe, color)
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("Presentation element does not support $methodName(Color)", e)
        } catch (e: ReflectiveOperationException) {
            throw IllegalStateException("Failed to apply color $methodName", e)
        }
    }

    /*
     * Resolves a tool name to a public instance method found by reflection and calls it, either on the
     * registered factories in `FactoryManager.factories` or on a given type. A name written as
     * `Factory.method` only searches factories whose simple class name matches, while a bare name
     * searches every factory and must match exactly one. Candidates are first filtered by argument
     * count, and among those the first one whose parameter types accept the runtime arguments is
     * chosen, otherwise the first count match. Reflective failures are rethrown as
     * `IllegalStateException` carrying the underlying cause.
     */

    private fun resolveFactoryMethod(name: String, args: Array<Any?>): FactoryMethodTarget {
        val qualified = name.trim()
        // The name is split at the last dot, so `"a.b.createBlock"` gives factory name `"a.b"` and
        // method `"createBlock"`, while `"createBlock"` alone gives a null factory name.
        val (factorySimpleName, methodName) = if ("." in qualified) {
            val separator = qualified.lastIndexOf('.')
            qualified.substring(0, separator) to qualified.substring(separator + 1)
        } else {
            null to qualified
        }

        val candidates = mutableListOf<FactoryMethodTarget>()
        for (factory in FactoryManager.factories) {
            // The factory comparison uses the class's simple name only, so two factories with the
            // same simple name in different packages are both searched.
            if (factorySimpleName != null && factory::class.java.simpleName != factorySimpleName) continue

            findMethodsOnHierarchy(factory::class.java, methodName).forEach { method ->
                if (method.parameterCount == args.size) {
                    candidates.add(FactoryMethodTarget(factory, method))
                }
            }
        }

        if (candidates.isEmpty()) {
            // This is only computed on failure, to tell an arity mismatch apart from a name no
            // factory declares at all.
            val availableArgCounts = factoryMethodParameterCounts(factorySimpleName, methodName)
            if (availableArgCounts.isNotEmpty()) {
                throw IllegalArgumentException(
                    "Factory method $qualified has no overload with ${args.size} argument(s). Available argument counts: ${availableArgCounts.joinToString()}"
                )
            }

            throw IllegalArgumentException("Unknown factory MCP method: $qualified")
        }

        // Ambiguity is only reported for bare names, so a qualified name with several same-arity
        // overloads silently uses the selection below.
        if (candidates.size > 1 && factorySimpleName == null) {
            throw IllegalArgumentException(
                "Ambiguous factory method $methodName; use FactorySimpleName.$methodName"
            )
        }

        // Type-compatible candidates win, otherwise the first arity match in search order, which
        // is subclass before superclass.
        return candidates.firstOrNull { parametersMatch(it.method, args) } ?: candidates.first()
    }

    private fun findMethodsOnHierarchy(type: Class<*>, methodName: String): List<Method> {
        val methods = mutableListOf<Method>()
        var current: Class<*>? = type
        // The walk stops before `Any`, so `Object` methods such as `toString` are never found, and
        // an override can appear once per class that declares it.
        while (current != null && current != Any::class.java) {
            methods.addAll(
                current.declaredMethods.filter {
                    Modifier.isPublic(it.modifiers) && !Modifier.isStatic(it.modifiers) && it.name == methodName
                }
            )
            current = current.superclass
        }
        return methods
    }

    private fun factoryMethodParameterCounts(factorySimpleName: String?, methodName: String): List<Int> {
        // A linked set drops repeated counts but keeps the order in which they were found, which
        // is the order shown in the error message.
        val parameterCounts = linkedSetOf<Int>()
        for (factory in FactoryManager.factories) {
            if (factorySimpleName != null && factory::class.java.simpleName != factorySimpleName) continue
            findMethodsOnHierarchy(factory::class.java, methodName).forEach {
                parameterCounts.add(it.parameterCount)
            }
        }
        return parameterCounts.toList()
    }

    private fun resolveMethod(type: Class<*>, name: String, args: Array<Any?>, instance: Any?): Method {
        val methodName = name.trim()
        var current: Class<*>? = type
        val candidates = mutableListOf<Method>()
        while (current != null && current != Any::class.java) {
            candidates.addAll(
                current.declaredMethods.filter {
                    Modifier.isPublic(it.modifiers) && !Modifier.isStatic(it.modifiers) && it.name == methodName
                }
            )
            current = current.superclass
        }

        if (candidates.isEmpty()) {
            throw IllegalArgumentException("Unknown method $methodName on ${type.simpleName}")
        }

        // A leading diagram argument is not passed on to the reflected method
        val invokedArgs = when {
            // For example `[diagram, "Block"]` becomes `["Block"]`, and the overload is then
            // chosen for one argument.
            args.isNotEmpty() && args[0] is DiagramPresentationElement -> args.copyOfRange(1, args.size)
            else -> args
        }

        return candidates.firstOrNull {
            it.parameterCount == invokedArgs.size && parametersMatch(it, invokedArgs)
        } ?: candidates.firstOrNull { it.parameterCount == invokedArgs.size }
        ?: throw IllegalArgumentException("No overload of $methodName matches ${invokedArgs.size} argument(s)")
    }

    private fun parametersMatch(method: Method, args: Array<Any?>): Boolean {
        return method.parameterTypes.indices.all { index ->
            val expected = method.parameterTypes[index]
            // A null argument matches any parameter type.
            val actual = args.getOrNull(index) ?: return@all true
            // Arguments are compared by their runtime class, so a boxed `Integer` is not
            // assignable to a primitive `int` parameter, and such overloads are only reached
            // through the arity fallback.
            expected.isAssignableFrom(actual::class.java)
        }
    }

    private fun invokeMethod(target: Any, method: Method, args: Array<Any?>): Any? {
        return try {
            // Access is forced because a public method declared on a non-public class cannot
            // otherwise be invoked reflectively.
            method.isAccessible = true
            method.invoke(target, *args)
        } catch (error: ReflectiveOperationException) {
            // For an `InvocationTargetException` the cause is the exception thrown by the called
            // method, so its message is the one reported.
            val cause = error.cause ?: error
            throw IllegalStateException("MCP invoke failed for ${method.name}: ${cause.message}", cause)
        }
    }

    private fun requiresModelSession(methodName: String): Boolean {
        val lower = methodName.lowercase()
        // The check is a case-insensitive prefix test, so `"SettingsOf"` matches through `"set"`
        // just like `"setName"`.
        return lower.startsWith("create") ||
            lower.startsWith("add") ||
            lower.startsWith("set") ||
            lower.startsWith("delete") ||
            lower.startsWith("refresh") ||
            lower.startsWith("display") ||
            lower.startsWith("apply")
    }

    /**
     * Keeps the factory instance alongside its method so the call is made on the same object the
     * method was found on.
     */
    private data class FactoryMethodTarget(
        val instance: AMagicDrawFactory,
        val method: Method
    )

    companion object {
        /**
         * Stored as a string rather than a class literal, so this file holds no compile-time
         * reference to that class.
         */
        private const val SIMULATION_MANAGER_CLASS = "com.nomagic.magicdraw.simulation.SimulationManager"
    }

}
