/*
 * Plain stand-in of the host's SysML v2 plug-in: its textual notation service on a plain subset
 * of the notation: packages, part definitions and parts (`part a : A`, the type by name or
 * qualified name), nested by braces, with `//` and `/* */` comments and '…' quoted names.
 * importTextual parses a text into a root namespace of the project; exportTextual writes a
 * root namespace back in one canonical layout (4-space indent, `;` for an empty body), which
 * imports back to the same model.
 */
package com.dassault_systemes.modeler.magic.sysml.textual

import com.dassault_systemes.modeler.foundation.model.ModelElement
import com.dassault_systemes.modeler.kerml.model.impl.ElementImpl
import com.dassault_systemes.modeler.kerml.model.impl.NamespaceImpl
import com.dassault_systemes.modeler.kerml.model.impl.SysmlMetamodel
import com.dassault_systemes.modeler.kerml.model.kerml.Namespace
import com.dassault_systemes.modeler.magic.sysml.core.SysMLProjects
import com.nomagic.magicdraw.core.Project
import org.eclipse.emf.ecore.EClass

/** Reads and writes the textual notation of the stand-in's SysML v2 models. */
object SysMLTextualNotationService {

    /**
     * Parses [text] into [project] (a SysML v2 project): its members go into the project's
     * first root namespace while that one is still empty, else into a new root namespace, which
     * is returned. A syntax error or an unknown type throws [IllegalArgumentException] naming the
     * line, and then nothing is added.
     */
    @JvmStatic
    fun importTextual(project: Project, text: String): Namespace {
        val model = SysMLProjects.of(project)
            ?: throw IllegalArgumentException("Project '${project.name}' is not a SysML v2 project")
        return model.batch { importInto(model.roots, text) { model.emptyRootOrNew() } }
    }

    /**
     * Parses [text] against the [roots] already in the project (they are the global scope for
     * types) and, when it is all valid, moves the members into the root [target] gives.
     */
    internal fun importInto(roots: List<NamespaceImpl>, text: String, target: () -> NamespaceImpl): NamespaceImpl {
        val scratch = SysmlMetamodel.create(SysmlMetamodel.namespace, null)
        val typeRefs = ArrayList<TypeRef>()
        Parser(text, typeRefs).parseMembers(scratch)
        for (ref in typeRefs) {
            val found = resolve(ref.usage, ref.path, roots + scratch)
            if (found == null || found.eClass() != SysmlMetamodel.partDefinition) {
                throw IllegalArgumentException("line ${ref.line}: no part definition '${ref.path.joinToString("::")}'")
            }
            ref.usage.eSet(SysmlMetamodel.definition, found)
        }
        val root = target()
        root.members.addAll(scratch.members.toList())
        return root
    }

    /**
     * The text of [namespace] when it is a root namespace (its members, one canonical layout);
     * `""` for any other element, as the host serializes whole root namespaces only.
     */
    @JvmStatic
    fun exportTextual(namespace: ModelElement): String {
        val root = namespace as? NamespaceImpl ?: return ""
        if (root.eContainer() != null) return ""
        val out = StringBuilder()
        for (m in root.members) write(m, "", out)
        return out.toString()
    }

    private fun write(e: NamespaceImpl, indent: String, out: StringBuilder) {
        out.append(indent).append(keyword(e.eClass())).append(' ').append(ElementImpl.quoteName(e.declared.orEmpty()))
        if (e.eClass() == SysmlMetamodel.partUsage) {
            (e.eGet(SysmlMetamodel.definition) as? NamespaceImpl)?.let { out.append(" : ").append(typeName(e, it)) }
        }
        if (e.members.isEmpty()) {
            out.append(";\n")
        } else {
            out.append(" {\n")
            for (m in e.members) write(m, "$indent    ", out)
            out.append(indent).append("}\n")
        }
    }

    private fun keyword(c: EClass): String = when (c) {
        SysmlMetamodel.packageClass -> "package"
        SysmlMetamodel.partDefinition -> "part def"
        SysmlMetamodel.partUsage -> "part"
        else -> throw IllegalStateException("the textual subset has no notation for ${c.name}")
    }

    /** The simple name of [definition] when it resolves from [usage], else its qualified name. */
    private fun typeName(usage: NamespaceImpl, definition: NamespaceImpl): String {
        val simple = definition.declared.orEmpty()
        val roots = listOfNotNull(rootOf(usage), rootOf(definition)).distinct()
        return if (resolve(usage, listOf(simple), roots) == definition) ElementImpl.quoteName(simple)
        else definition.qualifiedName() ?: ElementImpl.quoteName(simple)
    }

    private fun rootOf(e: NamespaceImpl): NamespaceImpl {
        var r = e
        while (true) r = r.ownerElement ?: return r
    }

    /**
     * Resolves [path] seen from [usage]: the first name in the namespaces around it (innermost
     * first, the usage's own members excluded), then among the top-level members of [roots];
     * the following names among the members of what the previous one found.
     */
    private fun resolve(usage: NamespaceImpl, path: List<String>, roots: List<NamespaceImpl>): NamespaceImpl? {
        fun member(ns: NamespaceImpl, name: String) = ns.members.firstOrNull { it.declared == name }
        var scope = usage.ownerElement
        var first: NamespaceImpl? = null
        while (scope != null && first == null) {
            first = member(scope, path[0])
            scope = scope.ownerElement
        }
        if (first == null) first = roots.firstNotNullOfOrNull { member(it, path[0]) }
        return path.drop(1).fold(first) { ns, name -> ns?.let { member(it, name) } }
    }

    /** A part usage's type as written, resolved once the whole text is read. */
    internal class TypeRef(val usage: NamespaceImpl, val path: List<String>, val line: Int)

    /** A recursive-descent parser of the subset, building elements under a namespace. */
    private class Parser(private val text: String, private val typeRefs: MutableList<TypeRef>) {
        private var pos = 0
        private var line = 1

        /** Members up to the end of the text. */
        fun parseMembers(owner: NamespaceImpl) {
            while (peek() != null) member(owner)
        }

        private fun member(owner: NamespaceImpl) {
            skipSpace()
            val startLine = line
            val word = word()
            val element = when (word) {
                "package" -> SysmlMetamodel.create(SysmlMetamodel.packageClass, name())
                "part" -> if (peekWord() == "def") {
                    word()
                    SysmlMetamodel.create(SysmlMetamodel.partDefinition, name())
                } else {
                    val usage = SysmlMetamodel.create(SysmlMetamodel.partUsage, name())
                    if (peek() == ':') {
                        pos++
                        typeRefs += TypeRef(usage, qualifiedName(), line)
                    }
                    usage
                }
                else -> fail("expected 'package', 'part def' or 'part' but found ${word?.let { "'$it'" } ?: describeNext()}")
            }
            owner.members.add(element)
            when (peek()) {
                ';' -> pos++
                '{' -> {
                    pos++
                    while (peek() != '}') {
                        if (peek() == null) fail("missing '}' for the element begun on line $startLine")
                        member(element)
                    }
                    pos++
                }
                else -> fail("expected ';' or '{' but found ${describeNext()}")
            }
        }

        private fun qualifiedName(): List<String> {
            val names = mutableListOf(name())
            while (peek() == ':' && text.startsWith("::", pos)) {
                pos += 2
                names += name()
            }
            return names
        }

        private fun name(): String {
            if (peek() == '\'') {
                val out = StringBuilder()
                pos++
                while (true) {
                    val c = text.getOrNull(pos++) ?: fail("unterminated quoted name")
                    when (c) {
                        '\'' -> return out.toString()
                        '\\' -> out.append(text.getOrNull(pos++) ?: fail("unterminated quoted name"))
                        '\n' -> fail("unterminated quoted name")
                        else -> out.append(c)
                    }
                }
            }
            val w = word() ?: fail("expected a name but found ${describeNext()}")
            if (w in ElementImpl.KEYWORDS) fail("expected a name but found '$w'")
            return w
        }

        private fun peekWord(): String? {
            val save = pos
            val saveLine = line
            return word().also { pos = save; line = saveLine }
        }

        private fun word(): String? {
            skipSpace()
            val start = pos
            while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
            return if (pos > start && !text[start].isDigit()) text.substring(start, pos) else { pos = start; null }
        }

        /** The next significant character (spaces and comments skipped), or null at the end. */
        private fun peek(): Char? {
            skipSpace()
            return text.getOrNull(pos)
        }

        private fun skipSpace() {
            while (pos < text.length) {
                when {
                    text[pos] == '\n' -> { line++; pos++ }
                    text[pos].isWhitespace() -> pos++
                    text.startsWith("//", pos) -> while (pos < text.length && text[pos] != '\n') pos++
                    text.startsWith("/*", pos) -> {
                        val end = text.indexOf("*/", pos + 2)
                        if (end < 0) fail("unterminated comment")
                        line += text.substring(pos, end).count { it == '\n' }
                        pos = end + 2
                    }
                    else -> return
                }
            }
        }

        private fun describeNext(): String = peek()?.let { "'$it'" } ?: "the end of the text"

        private fun fail(message: String): Nothing = throw IllegalArgumentException("line $line: $message")
    }
}
