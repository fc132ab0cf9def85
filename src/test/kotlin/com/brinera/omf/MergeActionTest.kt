/*
 * The merge actions as a user runs them, from the containment-tree and diagram
 * context menus of the stand-in host (category "OMF.Merge") and over MCP `action`, each merging in
 * one session (one undo step), the diagram redrawn after a port merge; then the rules the merges
 * rest on: availability, parts sharing a type, a block given twice, interface blocks used elsewhere,
 * and the code's own messages for harmless mistakes.
 */
package com.brinera.omf

import com.nomagic.actions.ActionsManager
import com.nomagic.actions.NMAction
import com.nomagic.magicdraw.actions.ActionsConfiguratorsManager
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Each test opens its own SysML project over MCP, builds its elements through SysMLFactory calls,
 * and runs one merge entry from a host menu or the MCP `action` tool. It then checks the model and
 * the undo history, and the diagram where one is drawn. The project and root fields are set by
 * open, so open must run before any helper.
 */
class MergeActionTest {
    private lateinit var project: Project
    private lateinit var root: Element

    private fun open(name: String) {
        TestHost.ensure()
        // The nanoTime suffix gives every test a project of its own name. With "async" false, the
        // next line reads the active project, and the `!!` fails if none is open.
        Mcp.obj("project", "createSysML", mapOf("name" to "Merge$name${System.nanoTime()}", "async" to false))
        project = Application.getInstance().projectsManager.activeProject!!
        root = project.primaryModel
    }

    /** An element made over MCP by `SysMLFactory.<method>`. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Element> make(method: String, vararg args: Any?): T {
        // Element arguments go over MCP as references to their ids, and any other argument is
        // passed as it is. The reply's "id" is looked up in the project, and the unchecked cast to
        // T fails only where the result is used as the wrong type.
        val id = Mcp.obj("factory", "SysMLFactory.$method", *args.map { if (it is Element) Mcp.ref(it.id) else it }.toTypedArray())["id"]
        return project.getElementByID(id as String) as T
    }

    private fun block(name: String, owner: Element = root): Class = make("createBlock", owner, name)
    private fun iblock(name: String, owner: Element = root): Class = make("createInterfaceBlock", owner, name)
    private fun part(owner: Class, name: String, type: Class): Property = make("createProperty", owner, name, type)
    private fun port(owner: Class, name: String, type: Class): Port = make("createPort", owner, name, type)
    /**
     * The direction is passed as a string such as "in" or "out" and is read back through
     * direction().
     */
    private fun flow(owner: Class, name: String, type: Class, dir: String): Property = make("createFlowProperty", owner, name, type, dir)
    /**
     * Only named owned elements are listed, in owned order, so the tests' list comparisons also
     * check where merged members land.
     */
    private fun names(e: Element) = e.ownedElement.filterIsInstance<NamedElement>().map { it.name }
    private fun direction(p: Property) = SysMLProfile.getInstance(p).flowProperty().getDirection(p)

    /** A connector (no MCP call makes one) owned by [owner], from [a] (through [aVia]) to [b] (through [bVia]). */
    private fun connect(owner: Class, a: Property, aVia: Property?, b: Property, bVia: Property?): Connector {
        // This is lateinit because the connector is assigned inside the session lambda, which runs
        // before the return.
        lateinit var c: Connector
        SessionManager.getInstance().executeInsideSession(project, "connect") {
            c = project.elementsFactory.createConnectorInstance()
            c.owner = owner
            // The code indexes exactly two ends. A null partWithPort attaches that end straight to
            // its role, while a property there reaches the role through that part.
            c.end[0].role = a; c.end[0].partWithPort = aVia
            c.end[1].role = b; c.end[1].partWithPort = bVia
        }
        return c
    }

    /** An internal block diagram of [owner], made and presented over MCP. */
    private fun ibd(owner: Class): DiagramPresentationElement {
        // An internal block diagram named "IBD", owned by owner, is created and then presented.
        // The `!!` on the next line fails if no presentation element exists for it.
        val id = Mcp.obj("diagram", "create", "SysML Internal Block Diagram", Mcp.ref(owner.id), "IBD")["id"]
        Mcp.obj("diagram", "present", Mcp.ref(id))
        return project.getDiagram(project.getElementByID(id as String) as Diagram)!!
    }

    /** The merge entry named [name] of a host menu, its state updated. */
    private fun entry(menu: ActionsManager, name: String): NMAction =
        menu.getCategories().single { it.getID() == "OMF.Merge" }.getActions().single { it.getName() == name }
            .also { it.updateState() }

    private fun treeEntry(name: String, vararg selected: Element): NMAction {
        val tree = project.getBrowser().getContainmentTree()
        // The selection is set first because browserContextActions builds the menu for the tree's
        // current selection, and updateState in entry enables or disables the entry for it.
        tree.setSelectedElements(selected.toList())
        return entry(ActionsConfiguratorsManager.getInstance().browserContextActions(tree), name)
    }

    /**
     * Any presentation element of e on the diagram counts, so an empty list means e is no longer
     * drawn there.
     */
    private fun views(dpe: DiagramPresentationElement, e: Element) =
        dpe.findPresentationElementsForPathConnecting(e, PresentationElement::class.java).toList()

    @Test
    fun `Merge Blocks from the containment tree merges in one undo step and retypes users`() {
        open("Tree")
        val a = block("A"); val b = block("B"); val t = block("T"); val user = block("User")
        // A and B both own an "x" typed T. The clash makes the moved "x" from B come back as "x2",
        // and B's "y" follows it.
        part(a, "x", t); part(b, "x", t); part(b, "y", t)
        val typedPart = part(user, "b", b); val typedPort = port(user, "pb", b)

        // A is selected first and survives. B is removed, and everything typed by B is retyped to
        // A.
        val action = treeEntry("Merge Blocks", a, b)
        assertTrue(action.isEnabled)
        action.actionPerformed(null)

        assertTrue(b.isInvalid)
        assertEquals(listOf("x", "x2", "y"), names(a))
        assertEquals(a, typedPart.type)
        assertEquals(a, typedPort.type)
        assertEquals("Merge Blocks", project.getCommandHistory().getUndoCommandName())
        // One undo reverts the whole merge. B is back, A holds only its own "x", and the port is
        // typed by B again.
        project.getCommandHistory().undo()
        assertFalse(b.isInvalid)
        assertEquals(listOf("x"), names(a))
        assertEquals(b, typedPort.type)
    }

    @Test
    fun `action lists the merges and runs one by name, and answers the code's own messages`() {
        open("Mcp")
        // The omf_list reply is searched as plain text for each merge name.
        val listed = Mcp.rpc("tools/call", mapOf("name" to "omf_list", "arguments" to mapOf("category" to "action"))).toString()
        listOf("Merge Blocks", "Merge Parts", "Merge Ports", "Merge Interface Blocks").forEach { assertTrue(it in listed, listed) }
        val a = block("A"); val b = block("B"); val t = block("T")
        part(a, "x", t); part(b, "x", t)

        // The elements may be sent as one list of references or as separate arguments, as in the
        // calls below.
        Mcp.call("action", "Merge Blocks", listOf(Mcp.ref(a.id), Mcp.ref(b.id)))
        assertTrue(b.isInvalid)
        assertEquals(listOf("x", "x2"), names(a))

        // With a single block the merge is unavailable, so the call fails with the code's message
        // and changes nothing.
        val one = assertThrows<McpError> { Mcp.call("action", "Merge Blocks", Mcp.ref(a.id)) }
        assertEquals("Merge Blocks is not available for the selected elements", one.message)
        val unknown = assertThrows<McpError> { Mcp.call("action", "Merge Nothing", Mcp.ref(a.id)) }
        assertEquals("Unknown MCP action: Merge Nothing", unknown.message)
        // The same block given twice is no merge: nothing renamed, nothing removed.
        Mcp.call("action", "Merge Blocks", Mcp.ref(a.id), Mcp.ref(a.id))
        assertFalse(a.isInvalid)
        assertEquals(listOf("x", "x2"), names(a))
    }

    @Test
    fun `Merge Parts from the diagram menu merges the types and moves the connectors to the survivor`() {
        open("Parts")
        val sys = block("Sys"); val a = block("A"); val b = block("B"); val q = block("Q")
        part(a, "a", q); part(b, "b", q)
        val p1 = part(sys, "p1", a); val p2 = part(sys, "p2", b); val other = part(sys, "o", q)
        // The wire ends on p2 itself with no partWithPort, so the merge must move its role to p1.
        val wire = connect(sys, p2, null, other, null)
        // A nested end reaching a port of p2 names p2 as partWithPort and in its property path.
        val nested = connect(sys, port(b, "bp", q), p2, other, null)
        val paths = SysMLProfile.getInstance(project).elementPropertyPath()
        // The property path is set in a session of its own, before the diagram exists.
        SessionManager.getInstance().executeInsideSession(project, "path") { paths.setPropertyPath(nested.end[0], listOf(p2)) }
        val dpe = ibd(sys)

        // The selection is the PartView shapes of both parts on the diagram, not the model
        // elements.
        val selected = listOf(p1, p2).map { dpe.findPresentationElement(it, PartView::class.java)!! }
        val action = entry(ActionsConfiguratorsManager.getInstance().diagramContextActions(dpe, selected), "Merge Parts")
        assertTrue(action.isEnabled)
        action.actionPerformed(null)

        // Both the merged part p2 and its type B are removed, and A gains B's members "b" and
        // "bp".
        assertTrue(p2.isInvalid && b.isInvalid)
        assertEquals(a, p1.type)
        assertEquals(listOf("a", "b", "bp"), names(a))
        assertFalse(wire.isInvalid)
        assertEquals(listOf(p1, other), wire.end.map { it.role })
        assertEquals(p1, nested.end[0].partWithPort)
        // The nested end now names p1 as its part with port and as its whole property path.
        assertEquals(listOf(p1), paths.getPropertyPath(nested.end[0]))
        assertTrue(views(dpe, p2).isEmpty())
        assertEquals("Merge Parts", project.getCommandHistory().getUndoCommandName())
    }

    @Test
    fun `Merge Ports over MCP rewires the connector, folds the interface blocks and redraws the diagram`() {
        open("Ports")
        val ia = iblock("IA"); val ib = iblock("IB"); val s1 = block("S1"); val s2 = block("S2")
        flow(ia, "v", s1, "in"); flow(ib, "w", s2, "in")
        val dev = block("Dev"); val oth = block("Oth"); val sys = block("Sys")
        // q types a port outside the selection with IA, and r does the same with IB, which decides
        // that neither interface block is reused.
        val pa = port(dev, "pa", ia); val pb = port(dev, "pb", ib); val q = port(oth, "q", ia)
        val d = part(sys, "d", dev); val e = part(sys, "e", oth)
        val r = port(block("Far"), "r", ib)
        // The wire reaches pb through part d and q through part e.
        val wire = connect(sys, pb, d, q, e)
        val dpe = ibd(sys)
        // Checking that pb is drawn first makes the emptiness check after the merge meaningful.
        assertTrue(views(dpe, pb).isNotEmpty())

        Mcp.call("action", "Merge Ports", Mcp.ref(pa.id), Mcp.ref(pb.id))

        assertTrue(pb.isInvalid)
        assertEquals(pa, wire.end[0].role)
        assertEquals(d, wire.end[0].partWithPort)
        // IA and IB type ports outside the selection (q, r): they stay, and a new interface block types the survivor.
        assertFalse(ia.isInvalid || ib.isInvalid)
        val merged = pa.type as Class
        assertEquals("pa_merged", merged.name)
        assertEquals(listOf("v", "w"), names(merged))
        assertEquals(listOf("v"), names(ia))
        assertEquals(listOf("w"), names(ib))
        assertEquals(ia, q.type)
        assertEquals(ib, r.type)
        val partView = dpe.findPresentationElement(d, PartView::class.java)!!
        val portView = views(dpe, pa).single()
        // The port view of pa is drawn on the part view of d, the part through which the wire
        // reaches it.
        assertEquals(partView, portView.getParent())
        val path = views(dpe, wire).single() as PathElement
        // The connector path now runs between pa and q, in either direction.
        assertEquals(setOf(pa, q), setOf(path.getClient().getElement(), path.getSupplier().getElement()))
        assertTrue(views(dpe, pb).isEmpty())
        assertEquals("Merge Ports", project.getCommandHistory().getUndoCommandName())
    }

    @Test
    fun `Merge Ports reuses an interface block used only by the selected ports and widens flow directions`() {
        open("PortsOwn")
        val ia = iblock("IA"); val ib = iblock("IB"); val s1 = block("S1"); val s2 = block("S2")
        // IA and IB each own a "v" of the same type S1, one "in" and one "out". Merging keeps IA's
        // "v" with its direction widened to INOUT and appends "w".
        val va = flow(ia, "v", s1, "in"); flow(ib, "v", s1, "out"); flow(ib, "w", s2, "in")
        val dev = block("Dev")
        val pa = port(dev, "pa", ia); val pb = port(dev, "pb", ib)

        // The two ports are selected in the containment tree inline, without treeEntry.
        entry(ActionsConfiguratorsManager.getInstance().browserContextActions(
            project.getBrowser().getContainmentTree().also { it.setSelectedElements(listOf(pa, pb)) }), "Merge Ports")
            .actionPerformed(null)

        // IB types no port outside the selection, so it is removed and IA is reused for pa.
        assertTrue(pb.isInvalid && ib.isInvalid)
        assertEquals(ia, pa.type)
        assertEquals(listOf("v", "w"), names(ia))
        assertEquals(SysMLProfile.FlowDirectionKindEnum.INOUT, direction(va))
    }

    @Test
    fun `Merge Interface Blocks from the tree folds flow properties and retypes ports`() {
        open("IB")
        val ib1 = iblock("IB1"); val ib2 = iblock("IB2"); val s1 = block("S1"); val s2 = block("S2")
        // As in the ports case, the two "v" fold into IB1's with direction INOUT, and "w" moves to
        // IB1.
        val v = flow(ib1, "v", s1, "in"); flow(ib2, "v", s1, "out"); flow(ib2, "w", s2, "out")
        // IB2 also types a port on another block, which must end up typed by IB1.
        val r = port(block("K"), "r", ib2)

        val action = treeEntry("Merge Interface Blocks", ib1, ib2)
        assertTrue(action.isEnabled)
        action.actionPerformed(null)

        assertTrue(ib2.isInvalid)
        assertEquals(listOf("v", "w"), names(ib1))
        assertEquals(SysMLProfile.FlowDirectionKindEnum.INOUT, direction(v))
        assertEquals(ib1, r.type)
        assertEquals("Merge Interface Blocks", project.getCommandHistory().getUndoCommandName())
    }

    @Test
    fun `merge menus are offered only for selections the rules accept, and parts sharing a type keep it`() {
        open("Rules")
        // T owns a part typed A, so T's member list shows whether the merge below touches T.
        val a = block("A"); val b = block("B"); val t = block("T"); part(t, "m", a)
        val pkg: Element = make("createPackage", root, "P")
        // IB is owned by package P while IA is owned by the model, which gives the two-owner case.
        val ia = iblock("IA"); val ib = iblock("IB", pkg)
        val a1 = part(a, "a1", t); val b1 = part(b, "b1", t)
        assertFalse(treeEntry("Merge Parts", a1, b1).isEnabled, "parts of two blocks")
        assertFalse(treeEntry("Merge Blocks", a, ia).isEnabled, "a block with an interface block")
        assertFalse(treeEntry("Merge Interface Blocks", ia, ib).isEnabled, "interface blocks of two owners")
        assertFalse(treeEntry("Merge Blocks", a).isEnabled, "a single block")

        val a2 = part(a, "a2", t)
        // a1 and a2 are both in A and both typed T. Merging them removes a2 but keeps the shared
        // type T and its members.
        treeEntry("Merge Parts", a1, a2).actionPerformed(null)
        assertTrue(a2.isInvalid)
        assertFalse(t.isInvalid)
        assertEquals(t, a1.type)
        assertEquals(listOf("m"), names(t))
    }
}
