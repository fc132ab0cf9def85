/*
 * Reports the dialogs currently on screen and clicks a button in one of them, chosen by its label.
 * call sends "dialogs" to a description of each showing Dialog and "press" to a click. Both read
 * buttons and text from a depth-first walk of each dialog's components. Nothing is cached: every
 * call re-reads Window.getWindows, so the results match what is on screen at that moment.
 */
package com.brinera.omf.omf_core_framework.feature.mcp.ui

import com.brinera.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Window
import java.util.Locale
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.text.JTextComponent

/**
 * Lets the bridge see the visible dialogs MagicDraw waits on and press one of
 * their buttons so nothing blocks.
 */
object UiMcpProvider : McpCategoryProvider {
    override val category = "ui"
    override val description =
        "Modal dialogs MagicDraw waits on: dialogs (title, text, buttons of each visible " +
        "dialog), press({button, title?}) clicks that button (text, case ignored) in the " +
        "first dialog whose title contains title."
    override fun list() = listOf("dialogs", "press")

    /**
     * The name is trimmed and lowercased with Locale.ROOT, so " Dialogs " still matches; any other
     * name throws.
     */
    override fun call(name: String, args: Array<Any?>): Any? =
        when (name.trim().lowercase(Locale.ROOT)) {
            "dialogs" -> dialogs().map { it.describe() }
            "press" -> press(args)
            else -> throw IllegalArgumentException("Unknown ui operation: $name (dialogs, press)")
        }

    private fun dialogs(): List<Dialog> =
        Window.getWindows().filterIsInstance<Dialog>().filter { it.isShowing }

    /**
     * The text is joined with newlines and cut to 4000 characters; buttons whose text is null or
     * blank, such as icon-only ones, are left out.
     */
    private fun Dialog.describe(): Map<String, Any?> = linkedMapOf<String, Any?>(
        "title" to title,
        "modal" to isModal,
        "text" to texts().joinToString("\n").take(4000),
        "buttons" to buttons().mapNotNull { it.text?.takeIf { t -> t.isNotBlank() } }
    )

    private fun press(args: Array<Any?>): Map<String, Any?> {
        // The first argument may be an options map or a bare value taken as the button label, so
        // press("OK") acts like press({button: "OK"}).
        val options = (args.firstOrNull() as? Map<*, *>) ?: mapOf("button" to args.firstOrNull())
        val button = options["button"]?.toString()
            ?: throw IllegalArgumentException("press requires {button}")
        val wanted = options["title"]?.toString()
        // With no title, the first showing dialog in Window.getWindows order is used; otherwise
        // the title must contain it, ignoring case.
        val dialog = dialogs().firstOrNull { wanted == null || it.title?.contains(wanted, true) == true }
            ?: throw IllegalStateException("no visible dialog" + (wanted?.let { " titled '$it'" } ?: ""))
        // Both texts are trimmed and case is ignored, so " ok" matches "OK"; the first match in
        // walk order wins.
        val target = dialog.buttons().firstOrNull { it.text?.trim().equals(button.trim(), true) }
            ?: throw IllegalStateException(
                "dialog '${dialog.title}' has no button '$button': ${dialog.buttons().mapNotNull { it.text }}")
        // Snapshot the dialog before the click closes it.
        val before = dialog.describe()
        target.doClick()
        return linkedMapOf("pressed" to button, "dialog" to before)
    }

    // Depth-first walk of the component tree, root first.
    private fun Container.components(): Sequence<Component> = sequence {
        yield(this@components)
        for (child in components) {
            if (child is Container) yieldAll(child.components()) else yield(child)
        }
    }

    private fun Dialog.buttons(): List<AbstractButton> =
        components().filterIsInstance<AbstractButton>().filter { it.isShowing && it.isEnabled }.toList()

    private fun Dialog.texts(): List<String> = components().mapNotNull { c ->
        val raw = when (c) {
            is JLabel -> c.text
            is JTextComponent -> c.text
            is JList<*> -> (0 until c.model.size).joinToString("; ", "items: ") { c.model.getElementAt(it).toString() }
            is JTable -> (0 until c.rowCount).joinToString("; ", "rows: ") {
                (0 until c.columnCount).joinToString(" | ") { col -> c.getValueAt(it, col)?.toString().orEmpty() }
            }
            is JTree -> (0 until c.rowCount).joinToString("; ", "tree: ") {
                c.getPathForRow(it).lastPathComponent.toString()
            }
            else -> null
        }
        // HTML tags become spaces and runs of whitespace collapse, so "<html><b>Save</b>
        // now</html>" gives "Save now"; results that end up empty are dropped.
        raw?.replace(Regex("<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() }
    }.toList()
}
