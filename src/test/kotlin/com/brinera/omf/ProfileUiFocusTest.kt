/*
 * MCP `profile` (a project's profile with two stereotypes listed, its wrapper
 * source generated and written to an absolute .java path, then handed to javac against the
 * stand-in; a relative path answers the code's own message), MCP `ui` (a real modal Swing dialog
 * listed with title, text and buttons, then closed by `press`; a wrong label answers the code's
 * message), and the Focus Guard registered at start (a window shown while no window of the tool is
 * active does not ask for focus until activated, one shown while the tool is active is left alone,
 * unregistering releases what it holds). The window tests need a display (Xvfb).
 */
package com.brinera.omf

import com.brinera.omf.omf_core_framework.OMFPlugin
import com.brinera.omf.omf_core_framework.feature.focusguard.FocusGuardFeature
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowEvent
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.tools.Diagnostic
import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.ToolProvider

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ProfileUiFocusTest {

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    private fun onEdt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    private fun activeWindow(): Window? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    private fun frame(title: String): JFrame {
        lateinit var f: JFrame
        onEdt { f = JFrame(title).apply { setSize(200, 120); isVisible = true } }
        waitFor("$title shown") { f.isShowing }
        return f
    }

    @Test
    fun `profile lists a two-stereotype profile and writes its wrapper source to an absolute path`() {
        TestHost.ensure()
        Mcp.obj("project", "createSysML", mapOf("name" to "Profile${System.nanoTime()}", "async" to false))
        val project = Application.getInstance().projectsManager.activeProject!!
        SessionManager.getInstance().executeInsideSession(project, "profile") {
            val f = project.elementsFactory
            val profile = f.createProfileInstance().also { it.name = "Shop Profile"; it.uri = "http://example.org/shop"; it.owner = project.primaryModel }
            val text = f.createClassInstance().also { it.name = "String"; it.owner = profile }
            val item = StereotypesHelper.createStereotype(profile, "Item", listOf(Class::class.java))
            f.createPropertyInstance().also { it.name = "label"; it.type = text; it.owner = item }
            f.createPropertyInstance().also { it.name = "tags"; it.type = text; it.upper = -1; it.owner = item }
            StereotypesHelper.createStereotype(profile, "Shelf", listOf(Package::class.java))
        }

        val listed = (Mcp.call("profile", "list") as List<*>).map { it as Map<*, *> }.single { it["name"] == "Shop Profile" }
        assertEquals(2, listed["stereotypes"])
        assertEquals("ShopProfile", listed["className"])
        val dir = Files.createTempDirectory("omf-wrapper")
        val out = dir.resolve("src/ShopProfile.java")
        val made = Mcp.obj("profile", "generate", mapOf("name" to "Shop Profile", "package" to "com.example.shop", "outputPath" to out.toString()))
        assertEquals(listOf("Item", "Shelf"), made["stereotypes"])
        assertEquals(out.toString(), made["outputPath"])

        // javac against the stand-in: the text must compile cleanly.
        val diagnostics = DiagnosticCollector<JavaFileObject>()
        val javac = ToolProvider.getSystemJavaCompiler()
        val files = javac.getStandardFileManager(diagnostics, null, null)
        val ok = javac.getTask(null, files, diagnostics,
            listOf("-proc:none", "-d", dir.toString(), "-classpath", System.getProperty("java.class.path")),
            null, files.getJavaFileObjects(out.toFile())).call()
        val errors = diagnostics.diagnostics.filter { it.kind == Diagnostic.Kind.ERROR }
        assertTrue(ok, errors.joinToString("\n"))

        val relative = assertThrows<McpError> {
            Mcp.call("profile", "generate", mapOf("name" to "Shop Profile", "package" to "p", "outputPath" to "src/ShopProfile.java"))
        }
        assertEquals("outputPath must be an absolute .java file path: src/ShopProfile.java", relative.message)
    }

    @Test
    fun `ui lists a showing modal dialog and closes it by pressing its button`() {
        assumeFalse(GraphicsEnvironment.isHeadless())
        TestHost.ensure()
        val pane = JOptionPane("Delete the block?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION)
        val answer = AtomicReference<Any?>()
        SwingUtilities.invokeLater {
            val dialog = pane.createDialog(null, "Confirm T3")
            dialog.isVisible = true
            answer.set(pane.value)
            dialog.dispose()
        }
        fun mine() = (Mcp.call("ui", "dialogs") as List<*>).map { it as Map<*, *> }.filter { it["title"] == "Confirm T3" }
        waitFor("the dialog") { mine().isNotEmpty() }
        val shown = mine().single()
        assertEquals(true, shown["modal"])
        assertTrue((shown["text"] as String).contains("Delete the block?"), shown.toString())
        assertEquals(listOf("Yes", "No"), shown["buttons"])

        val wrong = assertThrows<McpError> { Mcp.call("ui", "press", mapOf("button" to "Maybe", "title" to "T3")) }
        assertEquals("dialog 'Confirm T3' has no button 'Maybe': [Yes, No]", wrong.message)
        Mcp.call("ui", "press", mapOf("button" to "no", "title" to "t3"))
        waitFor("the answer") { answer.get() != null }
        assertEquals(JOptionPane.NO_OPTION, answer.get())
        assertTrue(mine().isEmpty())
    }

    @Test
    @Order(0)
    fun `Focus Guard holds a window shown while the tool is inactive until it is activated`() {
        assumeFalse(GraphicsEnvironment.isHeadless())
        val guard = (TestHost.ensure().plugin as OMFPlugin).features.single { it is FocusGuardFeature }
        // Every showing window of this JVM (the host's, other tests') is hidden until the end, so
        // none takes the focus back when the test's own windows go.
        val hidden = Window.getWindows().filter { it.isShowing }
        onEdt { hidden.forEach { it.isVisible = false } }
        try {
            inactiveTool(guard)
        } finally {
            onEdt { hidden.reversed().forEach { it.isVisible = true } }
        }
    }

    /**
     * The tool goes inactive as when the user turns to another application: the system reports
     * that its focused window lost the focus to none. Under Xvfb, without a window manager, a
     * hidden or disposed window stays the active one otherwise.
     */
    private fun deactivate() {
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val queue = Toolkit.getDefaultToolkit().systemEventQueue
        onEdt { kfm.focusedWindow?.let { queue.postEvent(WindowEvent(it, WindowEvent.WINDOW_LOST_FOCUS, null)) } }
        onEdt { kfm.activeWindow?.let { queue.postEvent(WindowEvent(it, WindowEvent.WINDOW_DEACTIVATED, null)) } }
        waitFor("no active window") { activeWindow() == null }
    }

    private fun inactiveTool(guard: com.brinera.omf.omf_core_framework.feature.OMFFeature) {
        deactivate()
        val late = frame("Late")
        assertFalse(late.isAutoRequestFocus, "shown while inactive: no focus on its own")
        assertTrue(activeWindow() == null)
        onEdt { late.toFront(); late.requestFocus() }
        waitFor("Late active") { late.isActive }
        assertTrue(late.isAutoRequestFocus, "activated: released")

        val beside = frame("Beside")
        assertTrue(beside.isAutoRequestFocus, "shown while the tool is active: left alone")
        onEdt { late.dispose(); beside.dispose() }
        deactivate()
        val held = frame("Held")
        assertFalse(held.isAutoRequestFocus)
        guard.onUnregistering()
        try {
            assertTrue(held.isAutoRequestFocus, "unregistering releases the held window")
            val free = frame("Free")
            assertTrue(free.isAutoRequestFocus, "no guard once unregistered")
            onEdt { free.dispose() }
        } finally {
            guard.onRegistering()
            onEdt { held.dispose() }
        }
    }
}
