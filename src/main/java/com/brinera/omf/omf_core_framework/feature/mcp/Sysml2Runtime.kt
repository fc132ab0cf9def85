/*
 * Locates the SysML v2 plugin at runtime and drives its project, namespace and textual-notation
 * services through reflection, so callers only handle Project and ModelElement. Every plugin call
 * goes through invokeStatic, which resolves the class with the plugin's own classloader, so a
 * missing plugin fails early with requirePlugin's message. Model reading uses EMF: feature reads
 * one structural feature, children filters its collection, and walk builds a lazy pre-order
 * sequence that find and other lookups consume. roots returns empty instead of failing when the
 * plugin is absent, so isSysml2Project and walk(project) fall back to empty results.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import com.dassault_systemes.modeler.foundation.model.ModelElement
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.plugins.Plugin
import com.nomagic.magicdraw.plugins.PluginUtils
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier

/**
 * Reflective bridge to the SysML v2 plugin ([PLUGIN_ID]).
 *
 * A project is treated as a SysML v2 project when it has `RootNamespaces` roots.
 * The plugin's API is called reflectively:
 *
 * * the [Plugin] object is obtained via `PluginUtils.getPlugins()`, so nothing here needs the
 *   plugin classes at compile time;
 * * all types are resolved through **that plugin's own classloader**;
 * * member access uses EMF (`eClass`/`eGet`/`eStructuralFeature`), not typed getters.
 */
object Sysml2Runtime {

    /**
     * Serves twice: it matches the plugin descriptor id, and it is the package prefix of the
     * helper class names below.
     */
    const val PLUGIN_ID = "com.dassault_systemes.modeler.magic.sysml"

    private const val PROJECT_HELPER = "$PLUGIN_ID.core.SysMLProjectHelper"
    private const val TEXTUAL = "$PLUGIN_ID.textual.SysMLTextualNotationService"
    private const val ROOT_NAMESPACES = "com.dassault_systemes.modeler.kerml.model.RootNamespaces"
    private const val KERML_NAMESPACE = "com.dassault_systemes.modeler.kerml.model.kerml.Namespace"

    /** The SysML v2 [Plugin] if loaded; `null` when it is not installed. */
    fun plugin(): Plugin? =
        runCatching { PluginUtils.getPlugins() }
            .getOrNull()
            ?.firstOrNull { it.descriptor?.id == PLUGIN_ID }

    /**
     * Re-scans the plugin list on every call, because nothing is cached.
     */
    fun isAvailable(): Boolean = plugin() != null

    /**
     * error() throws IllegalStateException, so every reflective path fails with this install hint
     * when the plugin is missing.
     */
    fun requirePlugin(): Plugin =
        plugin() ?: error(
            "SysML v2 plugin ($PLUGIN_ID) is not loaded. Install 'SysML v2' from core.rdzip " +
                "(Gradle installCoreRdzipResources, or Help > Resource/Plugin Manager) and restart MagicDraw."
        )

    /** Resolves [name] through the SysML v2 plugin's classloader. */
    private fun type(name: String): Class<*> =
        Class.forName(name, true, requirePlugin().javaClass.classLoader)

    // --- project creation / opening -----------------------------------------------------------

    /** Creates an empty SysML v2 project. [category] optionally selects the UPS category. */
    fun createProject(name: String, category: String?): Project {
        // invokeStatic matches overloads by argument count, so a null or blank category selects
        // the one-parameter createUPSProject.
        val project = if (category.isNullOrBlank()) {
            invokeStatic(PROJECT_HELPER, "createUPSProject", name)
        } else {
            invokeStatic(PROJECT_HELPER, "createUPSProject", name, category)
        }
        // A null or non-Project return becomes an IllegalStateException that names the project.
        return project as? Project ?: error("SysML v2 project '$name' was not created")
    }

    /**
     * The plugin's return value is discarded.
     */
    fun openProject(name: String) {
        invokeStatic(PROJECT_HELPER, "loadUPSProject", name)
    }

    // --- model access --------------------------------------------------------------------------

    /** Root namespaces of [project], or empty if the plugin is absent / [project] is not SysML v2. */
    fun roots(project: Project): List<ModelElement> {
        // This guard must come first, because type() would otherwise throw through requirePlugin.
        if (!isAvailable()) return emptyList()
        val primary = project.primaryProject ?: return emptyList()
        // The plugin receives the primary project rather than the Project wrapper, and a null
        // answer means no roots.
        val result = invokeStatic(ROOT_NAMESPACES, "getRoots", primary) ?: return emptyList()
        // A non-List result, or list entries that are not ModelElement, are dropped silently
        // instead of failing.
        return (result as? List<*>)?.filterIsInstance<ModelElement>().orEmpty()
    }

    /** True if [project] is an OMF-capable SysML v2 project (has root namespaces). */
    fun isSysml2Project(project: Project): Boolean = runCatching { roots(project).isNotEmpty() }.getOrDefault(false)

    /** True if [element] is a KerML `Namespace`. */
    fun isNamespace(element: ModelElement): Boolean =
        type(KERML_NAMESPACE).isInstance(element)

    /** Textual notation of the [namespace] subtree, or `""`. */
    fun exportText(namespace: ModelElement): String =
        (invokeStatic(TEXTUAL, "exportTextual", namespace) as? String).orEmpty()

    /** Root namespace of [element], or `null`. */
    fun rootNamespace(element: ModelElement): ModelElement? =
        invokeStatic(ROOT_NAMESPACES, "getRootNamespace", element) as? ModelElement

    /** Imports [text] (SysML v2 textual notation) into [project]. */
    fun importText(project: Project, text: String) {
        // Whatever importTextual returns is ignored, and its exceptions reach the caller
        // unwrapped.
        invokeStatic(TEXTUAL, "importTextual", project, text)
    }

    // --- EMF feature helpers -------------------------------------------------------------------

    fun feature(element: ModelElement, featureName: String): Any? {
        // An unknown feature name gives null instead of an EMF lookup error.
        val feature = element.eClass().getEStructuralFeature(featureName) ?: return null
        // A null result can mean a missing feature, a failed eGet or an unset value, and callers
        // cannot tell these apart.
        return runCatching { element.eGet(feature) }.getOrNull()
    }

    /**
     * Values that are not Strings, and missing features, both yield null.
     */
    fun text(element: ModelElement, featureName: String): String? = feature(element, featureName) as? String

    /**
     * A single-valued or absent feature yields an empty list, never an error.
     */
    fun children(element: ModelElement, featureName: String = "ownedMember"): List<ModelElement> =
        when (val v = feature(element, featureName)) {
            is Collection<*> -> v.filterIsInstance<ModelElement>()
            else -> emptyList()
        }

    /**
     * Uses declaredName first, and falls back to name only when declaredName is null or not a
     * String.
     */
    fun name(element: ModelElement): String? = text(element, "declaredName") ?: text(element, "name")

    /**
     * True when [wanted] names [element], matching both the quoted (`'…'`) and the unquoted
     * qualified name — SysML v2 quotes identifiers, so a reference may be typed either way.
     */
    fun sameQualifiedName(element: ModelElement, wanted: String): Boolean {
        // An element without a qualifiedName never matches, whatever wanted holds.
        val actual = text(element, "qualifiedName") ?: return false
        // Splits on "::", trims each segment, strips the surrounding quotes and unescapes \'. For
        // example, "'P'::'Q'" becomes "P::Q".
        fun unquote(q: String) = q.split("::").joinToString("::") { it.trim().removeSurrounding("'").replace("\\'", "'") }
        // The exact comparison comes first. "'P'::'Q'" against "P::Q" fails it, but both sides
        // unquote to "P::Q", so the call returns true.
        return actual == wanted || unquote(actual) == unquote(wanted)
    }

    /** Depth-first walk of every element under all roots of [project]. */
    fun walk(project: Project): Sequence<ModelElement> =
        roots(project).asSequence().flatMap { walk(it) }

    /** Depth-first walk of [root] and everything it transitively owns (`ownedElement`). */
    fun walk(root: ModelElement): Sequence<ModelElement> = sequence {
        // The root is yielded before its children, so the walk is pre-order.
        yield(root)
        // Recursion depth follows ownership depth, and the sequence is lazy, so a consumer that
        // stops early never visits the rest.
        for (c in children(root, "ownedElement")) yieldAll(walk(c))
    }

    /** EMF class name of [element] (e.g. `Package`, `RequirementDefinition`). */
    fun metaclass(element: ModelElement): String = element.eClass().name

    /**
     * Resolves an element by its id, its `elementId` or its `qualifiedName`.
     */
    fun find(project: Project, key: String): ModelElement? {
        (project.getElementByID(key) as? ModelElement)?.let { return it }
        // The lazy scan runs only when the direct id lookup fails. The first element in traversal
        // order that matches by id, elementId or qualified name wins.
        return walk(project).firstOrNull { e ->
            e.id == key || text(e, "elementId") == key || sameQualifiedName(e, key)
        }
    }

    /** Roots whose first-level members contain a package named [packageName]. */
    fun rootsOwningPackage(project: Project, packageName: String): List<ModelElement> =
        roots(project).filter { root ->
            children(root).any { metaclass(it) == "Package" && name(it) == packageName }
        }

    /** Removes [element] from its model. */
    fun remove(element: ModelElement) {
        // Uses the platform element manager directly, with no reflective plugin call.
        ModelElementsManager.getInstance().removeElement(element)
    }

    // --- generic static invocation ---------------------------------------------------------------

    /**
     * Invokes the static method [methodName] on [className] (resolved via the SysML v2 plugin's
     * classloader) with arguments matched by arity and assignability. Throws [IllegalStateException]
     * when no such method exists — typically meaning the installed plugin's API has changed.
     */
    private fun invokeStatic(className: String, methodName: String, vararg args: Any?): Any? {
        // Passing true to Class.forName initializes the class, and the call throws if the plugin
        // is not loaded.
        val cls = type(className)
        // Searches public methods, including inherited ones. A null argument matches any parameter
        // type, and primitive parameter types are boxed before the isInstance test.
        val method = cls.methods.firstOrNull { m ->
            m.name == methodName && Modifier.isStatic(m.modifiers) && m.parameterCount == args.size &&
                m.parameterTypes.indices.all { i ->
                    args[i] == null || boxed(m.parameterTypes[i]).isInstance(args[i])
                }
        } ?: error(
            "SysML v2 API changed: no static $className.$methodName for ${args.map { it?.javaClass?.simpleName }}"
        )
        return try {
            method.invoke(null, *args)
        } catch (e: InvocationTargetException) {
            // Unwraps the reflection wrapper, so callers see the exception the plugin method
            // itself threw.
            throw e.targetException
        }
    }

    /**
     * isInstance is always false for primitive Class objects. An Int argument arrives as
     * java.lang.Integer and matches an int parameter only after this mapping, and other types pass
     * through unchanged.
     */
    private fun boxed(t: Class<*>): Class<*> = when (t) {
        Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
        Int::class.javaPrimitiveType -> Int::class.javaObjectType
        Long::class.javaPrimitiveType -> Long::class.javaObjectType
        else -> t
    }
}
