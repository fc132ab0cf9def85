/*
 * Plain stand-in of the host tool's main window: a menu bar (File, then the menus the plug-ins'
 * main menu configurators fill), the containment tree of the active project's model (selection kept
 * in step with the project's containment tree, right-click menu from the browser context
 * configurators, double-click opens a diagram), the active diagram drawn through its surface
 * (click selects symbols, right-click menu from the diagram context configurators), and the list
 * of notifications shown. Actions are refreshed with updateState() before a menu shows them.
 */
package standin

import com.nomagic.actions.ActionsCategory
import com.nomagic.actions.ActionsManager
import com.nomagic.actions.NMAction
import com.nomagic.magicdraw.actions.ActionsConfiguratorsManager
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.core.project.ProjectDescriptorsFactory
import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider
import com.nomagic.magicdraw.ui.notification.Notification
import com.nomagic.magicdraw.ui.notification.NotificationManager
import com.nomagic.magicdraw.ui.notification.config.NotificationViewConfig
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.DiagramRendering
import com.nomagic.magicdraw.uml.symbols.DiagramSurface
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.RegionView
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.Line2D
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import kotlin.system.exitProcess

/** The main window of [host]; see the file comment. Create and use it on the Swing thread. */
class StandInMainWindow internal constructor(private val host: StandInHost) : JFrame("Stand-in host") {
    /** Whether closing the window ends the process (set when started from the command line). */
    internal var exitOnClose = false

    private val treeModel = DefaultTreeModel(DefaultMutableTreeNode("No project"))
    private val tree = JTree(treeModel)
    private val nodes = HashMap<Element, DefaultMutableTreeNode>()
    private var treeSignature: String? = null
    private var syncingSelection = false

    /** The panel drawing the active diagram. */
    internal val diagramPanel = DiagramPanel()

    /** The notifications shown, one line each (read by tests). */
    internal val notificationLines = DefaultListModel<String>()

    private val timer = Timer(700) { refresh() }
    private val onNotification: (Notification, NotificationViewConfig) -> Unit = { n, _ ->
        SwingUtilities.invokeLater { addNotification(n) }
    }
    private val onConfiguratorsChanged: () -> Unit = { SwingUtilities.invokeLater { buildMenus() } }
    private var cleanedUp = false

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        tree.cellRenderer = ElementRenderer()
        tree.addTreeSelectionListener { if (!syncingSelection) pushTreeSelection() }
        tree.addMouseListener(TreeMouse())
        val centre = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), JScrollPane(diagramPanel))
        centre.dividerLocation = 300
        val notificationList = JScrollPane(JList(notificationLines))
        notificationList.preferredSize = Dimension(100, 110)
        contentPane.add(centre, BorderLayout.CENTER)
        contentPane.add(notificationList, BorderLayout.SOUTH)
        size = Dimension(1200, 800)
        setLocationRelativeTo(null)

        MDDialogParentProvider.getProvider().mainWindow = this
        NotificationManager.getInstance().getShownNotifications().forEach { addNotification(it) }
        NotificationManager.getInstance().listeners.add(onNotification)
        ActionsConfiguratorsManager.getInstance().changeListeners.add(onConfiguratorsChanged)
        addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                cleanUp()
                if (!host.isStopped) host.stop()
                if (exitOnClose) exitProcess(0)
            }
        })
        buildMenus()
        refresh()
        timer.start()
    }

    override fun dispose() {
        cleanUp()
        super.dispose()
    }

    private fun cleanUp() {
        if (cleanedUp) return
        cleanedUp = true
        timer.stop()
        NotificationManager.getInstance().listeners.remove(onNotification)
        ActionsConfiguratorsManager.getInstance().changeListeners.remove(onConfiguratorsChanged)
        val provider = MDDialogParentProvider.getProvider()
        if (provider.mainWindow === this) provider.mainWindow = null
        diagramPanel.display(null)
    }

    private fun activeProject(): Project? = Application.getInstance().projectsManager.activeProject

    private fun addNotification(n: Notification) {
        notificationLines.addElement("[${n.severity}] ${n.title} - ${n.text}" + (n.details?.let { " ($it)" } ?: ""))
    }

    // -- menus ---------------------------------------------------------------------------------

    /** Rebuilds the menu bar: File, then one menu per main menu category. */
    internal fun buildMenus() {
        val bar = JMenuBar()
        val file = JMenu("File")
        file.add(menuItem("New Project") { Application.getInstance().projectsManager.createProject() })
        file.add(menuItem("Open Project...") { openProject() })
        file.add(menuItem("Save Project") { saveProject() })
        file.addSeparator()
        file.add(menuItem("Exit") { dispose() })
        bar.add(file)
        for (category in ActionsConfiguratorsManager.getInstance().mainMenuActions().getCategories()) {
            val menu = JMenu(category.getName())
            fill(menu, category.getActions())
            menu.addMenuListener(object : MenuListener {
                override fun menuSelected(e: MenuEvent) = updateStates(category.getActions())
                override fun menuDeselected(e: MenuEvent) {}
                override fun menuCanceled(e: MenuEvent) {}
            })
            bar.add(menu)
        }
        jMenuBar = bar
        bar.revalidate()
    }

    private fun menuItem(text: String, run: () -> Unit) = JMenuItem(text).apply {
        addActionListener {
            try {
                run()
                refresh()
            } catch (e: Exception) {
                JOptionPane.showMessageDialog(this@StandInMainWindow, e.message ?: e.toString(), text, JOptionPane.ERROR_MESSAGE)
            }
        }
    }

    private fun openProject() {
        val chooser = JFileChooser()
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        Application.getInstance().projectsManager.loadProject(
            ProjectDescriptorsFactory.createProjectDescriptor(chooser.selectedFile.toURI()), true,
        )
    }

    private fun saveProject() {
        val project = activeProject() ?: return
        val descriptor = ProjectDescriptorsFactory.getDescriptorForProject(project) ?: run {
            val chooser = JFileChooser()
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
            ProjectDescriptorsFactory.createLocalProjectDescriptor(project, chooser.selectedFile)
        }
        Application.getInstance().projectsManager.saveProject(descriptor, true)
    }

    /** Adds [actions] to [menu]: plain actions as items, nested categories as submenus, others inline. */
    private fun fill(menu: JComponent, actions: List<NMAction>) {
        for (action in actions) {
            if (action is ActionsCategory) {
                if (action.isNested()) {
                    val sub = JMenu(action.getName())
                    fill(sub, action.getActions())
                    menu.add(sub)
                } else {
                    fill(menu, action.getActions())
                }
            } else {
                menu.add(JMenuItem(action))
            }
        }
    }

    private fun updateStates(actions: List<NMAction>) {
        for (action in actions) {
            action.updateState()
            if (action is ActionsCategory) updateStates(action.getActions())
        }
    }

    /** Shows a context menu of [manager]'s categories at [e]. */
    private fun popup(manager: ActionsManager, e: MouseEvent) {
        val menu = JPopupMenu()
        for (category in manager.getCategories()) {
            updateStates(listOf(category))
            if (menu.componentCount > 0) menu.addSeparator()
            fill(menu, listOf(category))
        }
        if (menu.componentCount == 0) menu.add(JMenuItem("(no actions)").apply { isEnabled = false })
        menu.show(e.component, e.x, e.y)
    }

    // -- containment tree ------------------------------------------------------------------------

    /** Brings the title, the tree and the diagram panel up to date with the model. */
    internal fun refresh() {
        val project = activeProject()
        title = "Stand-in host - " + (project?.name ?: "no project")
        try {
            val signature = signature(project)
            if (signature != treeSignature) {
                rebuildTree(project)
                treeSignature = signature
            }
            pullTreeSelection(project)
            diagramPanel.display(project?.getActiveDiagram())
        } catch (e: ConcurrentModificationException) {
            // the model changed while it was read; the next tick reads it again
        }
    }

    private fun children(e: Element): List<Element> = e.ownedElement.filter { !it.isInvalid }

    private fun signature(project: Project?): String {
        val root = project?.primaryModel ?: return ""
        val sb = StringBuilder()
        fun walk(e: Element) {
            sb.append(e.getID()).append('=').append((e as? NamedElement)?.name).append('(')
            children(e).forEach { walk(it) }
            sb.append(')')
        }
        walk(root)
        return sb.toString()
    }

    private fun rebuildTree(project: Project?) {
        val expanded = nodes.entries.filter { tree.isExpanded(TreePath(it.value.path)) }.map { it.key.getID() }.toSet()
        nodes.clear()
        val model = project?.primaryModel
        if (model == null) {
            treeModel.setRoot(DefaultMutableTreeNode("No project"))
            return
        }
        fun build(e: Element): DefaultMutableTreeNode {
            val node = DefaultMutableTreeNode(e)
            nodes[e] = node
            children(e).forEach { node.add(build(it)) }
            return node
        }
        syncingSelection = true
        try {
            treeModel.setRoot(build(model))
            nodes.forEach { (e, node) ->
                if (e == model || e.getID() in expanded) tree.expandPath(TreePath(node.path))
            }
        } finally {
            syncingSelection = false
        }
    }

    private fun selectedTreeElements(): List<Element> =
        tree.selectionPaths.orEmpty().mapNotNull { (it.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? Element }

    /** Tells the project's containment tree what the user selected. */
    private fun pushTreeSelection() {
        val project = activeProject() ?: return
        project.getBrowser().getContainmentTree().setSelectedElements(selectedTreeElements())
    }

    /** Shows the project's containment tree selection in the tree. */
    private fun pullTreeSelection(project: Project?) {
        val wanted = project?.getBrowser()?.getContainmentTree()?.getSelectedElements() ?: return
        if (wanted == selectedTreeElements()) return
        syncingSelection = true
        try {
            val paths = wanted.mapNotNull { nodes[it] }.map { TreePath(it.path) }
            tree.selectionPaths = paths.toTypedArray()
            paths.firstOrNull()?.let { tree.scrollPathToVisible(it) }
        } finally {
            syncingSelection = false
        }
    }

    private inner class TreeMouse : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) = maybePopup(e)

        override fun mouseReleased(e: MouseEvent) = maybePopup(e)

        override fun mouseClicked(e: MouseEvent) {
            if (e.clickCount != 2 || !SwingUtilities.isLeftMouseButton(e)) return
            val diagram = selectedTreeElements().singleOrNull() as? Diagram ?: return
            activeProject()?.getDiagram(diagram)?.open()
            refresh()
        }

        private fun maybePopup(e: MouseEvent) {
            if (!e.isPopupTrigger) return
            val row = tree.getRowForLocation(e.x, e.y)
            if (row >= 0 && !tree.isRowSelected(row)) tree.setSelectionRow(row)
            val project = activeProject() ?: return
            pushTreeSelection()
            popup(ActionsConfiguratorsManager.getInstance().browserContextActions(project.getBrowser().getContainmentTree()), e)
        }
    }

    private class ElementRenderer : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
        ): Component {
            val element = (value as? DefaultMutableTreeNode)?.userObject as? Element
            val text = if (element == null) value.toString() else {
                val name = (element as? NamedElement)?.name?.takeIf { it.isNotEmpty() }
                if (name != null) "$name [${element.getHumanType()}]" else element.getHumanType()
            }
            return super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, hasFocus)
        }
    }

    // -- diagram ---------------------------------------------------------------------------------

    /** Draws the active diagram through its surface, with the selection outlined. */
    internal inner class DiagramPanel : JPanel() {
        /** The diagram shown, or null. */
        internal var diagram: DiagramPresentationElement? = null
            private set
        private var surface: DiagramSurface? = null
        private val repaintHook: () -> Unit = { SwingUtilities.invokeLater { repaint() } }
        private val scrollHook: (Rectangle) -> Unit = { r -> SwingUtilities.invokeLater { scrollRectToVisible(r) } }

        init {
            background = Color.WHITE
            addMouseListener(DiagramMouse())
        }

        /** Shows [d] (null: none), following its surface's repaint and scroll requests. */
        fun display(d: DiagramPresentationElement?) {
            val s = d?.let { DiagramSurface.getDiagramSurface(it) }
            if (d !== diagram || s !== surface) {
                surface?.repaintListeners?.remove(repaintHook)
                surface?.scrollListeners?.remove(scrollHook)
                diagram = d
                surface = s
                s?.repaintListeners?.add(repaintHook)
                s?.scrollListeners?.add(scrollHook)
            }
            val b = d?.getBounds() ?: Rectangle()
            val wanted = Dimension(maxOf(400, b.x + b.width + 40), maxOf(300, b.y + b.height + 40))
            if (wanted != preferredSize) {
                preferredSize = wanted
                revalidate()
            }
            repaint()
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val d = diagram
            val g2 = g.create() as Graphics2D
            try {
                if (d == null) {
                    g2.color = Color.GRAY
                    g2.drawString("No diagram open (double-click a diagram in the tree)", 20, 30)
                    return
                }
                val s = surface
                if (s != null) s.paint(g2) else DiagramRendering.paintSymbols(g2, d)
                g2.color = Color(0x1E, 0x64, 0xDC)
                g2.stroke = BasicStroke(2f)
                for (pe in d.getSelected()) {
                    val r = pe.getBounds()
                    r.grow(3, 3)
                    g2.drawRect(r.x, r.y, r.width, r.height)
                }
            } finally {
                g2.dispose()
            }
        }

        /** The innermost symbol at [p] (a region's body counts as its region), or null. */
        private fun symbolAt(d: DiagramPresentationElement, p: Point): PresentationElement? {
            val symbols = d.allSymbols()
            symbols.filterIsInstance<PathElement>().firstOrNull { path ->
                val (a, b) = DiagramRendering.pathEnds(path)
                Line2D.ptSegDist(a.x.toDouble(), a.y.toDouble(), b.x.toDouble(), b.y.toDouble(), p.x.toDouble(), p.y.toDouble()) < 4
            }?.let { return it }
            val shape = symbols.filterIsInstance<ShapeElement>().lastOrNull { it.getBounds().contains(p) } ?: return null
            val parent = shape.getParent()
            return if (parent is RegionView && shape.getElement() == parent.getElement()) parent else shape
        }

        private inner class DiagramMouse : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = handle(e)

            override fun mouseReleased(e: MouseEvent) {
                if (e.isPopupTrigger) handle(e)
            }

            private fun handle(e: MouseEvent) {
                val d = diagram ?: return
                val hit = symbolAt(d, e.point)
                if (e.isPopupTrigger) {
                    if (hit != null && hit !in d.getSelected()) d.setSelected(listOf(hit))
                    popup(ActionsConfiguratorsManager.getInstance().diagramContextActions(d, d.getSelected()), e)
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    val current = d.getSelected()
                    d.setSelected(
                        when {
                            hit == null -> emptyList()
                            e.isControlDown || e.isShiftDown -> if (hit in current) current - hit else current + hit
                            else -> listOf(hit)
                        },
                    )
                }
                repaint()
            }
        }
    }
}
