/*
 * Diagrams, layout and colours over MCP on a model built as a client builds it (project/createSysML, factory), plus
 * what MCP cannot make (connector, transitions) through the host model API: diagram create, present,
 * presentAll, layout, exportImage, select/getSelection, highlight/clearHighlight; the layout
 * category on the active diagram; colours of a symbol and of an element's symbols;
 * and the code's own errors for harmless mistakes.
 */
package com.brinera.omf

import com.brinera.omf.Mcp.ref
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.DiagramSurface
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.magicdraw.uml.symbols.shapes.StateView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO

/** The model: System owns parts engine: Engine and wheel: Wheel with ports and a connector, and a state machine. */
class DiagramModel(name: String) {
    val project: Project
    /**
     * Maps short keys (block, port, part, state, region and transition names, plus "link" for the
     * connector) to element ids; el falls back to using the key itself as an id when it is not in
     * the map.
     */
    val ids = HashMap<String, String>()

    init {
        TestHost.ensure()
        // The random six-character suffix keeps project names distinct between the models one run
        // creates; async false makes the call return only once the project is open, which the next
        // line relies on when it reads the active project.
        Mcp.call("project", "createSysML", mapOf("name" to "$name-${UUID.randomUUID().toString().take(6)}", "async" to false))
        project = Application.getInstance().projectsManager.activeProject!!
        // The model root's id owns the four blocks made next.
        val root = Mcp.obj("model", "getRoot")["id"]
        // make stores the "id" field of each factory result under key; later calls pass earlier
        // ids as owners or types, so the order matters: ports and properties need their blocks,
        // states need their region.
        fun make(key: String, method: String, vararg args: Any?) {
            ids[key] = Mcp.obj("factory", "SysMLFactory.$method", *args)["id"] as String
        }
        make("System", "createBlock", ref(root), "System")
        make("Engine", "createBlock", ref(root), "Engine")
        make("Wheel", "createBlock", ref(root), "Wheel")
        make("Piston", "createBlock", ref(root), "Piston")
        make("shaft", "createPort", ref(ids["Engine"]), "shaft")
        make("hub", "createPort", ref(ids["Wheel"]), "hub")
        make("rod", "createPort", ref(ids["Piston"]), "rod")
        make("engine", "createProperty", ref(ids["System"]), "engine", ref(ids["Engine"]))
        make("wheel", "createProperty", ref(ids["System"]), "wheel", ref(ids["Wheel"]))
        // piston is a part of Engine, not of System, so it is nested one level below System's own
        // parts; the inner-layer checks look for it inside the engine symbol.
        make("piston", "createProperty", ref(ids["Engine"]), "piston", ref(ids["Piston"]))
        make("Life", "createStateMachine", ref(ids["System"]), "Life")
        // The state machine's region list must hold exactly one region, or single() throws; that
        // region owns Off and On.
        val top = (el("Life") as StateMachine).region.single()
        make("Off", "createState", ref(top.id), "Off")
        make("On", "createState", ref(top.id), "On")
        // A region owned by the state On makes On composite; Idle and Run are created in it
        // through ids["inner"].
        make("inner", "createRegion", ref(ids["On"]), "inner")
        make("Idle", "createState", ref(ids["inner"]), "Idle")
        make("Run", "createState", ref(ids["inner"]), "Run")
        // The connector and both transitions are made with the host model API inside one session
        // named "wire", because the factory calls over MCP do not cover them.
        SessionManager.getInstance().executeInsideSession(project, "wire") {
            val c = project.elementsFactory.createConnectorInstance()
            ModelElementsManager.getInstance().addElement(c, el("System"))
            // Each connector end names the port as its role and the part that holds it as
            // partWithPort, so the connector joins engine.shaft to wheel.hub.
            c.end[0].role = el("shaft") as Property; c.end[0].partWithPort = el("engine") as Property
            c.end[1].role = el("hub") as Property; c.end[1].partWithPort = el("wheel") as Property
            ids["link"] = c.id
            // Off to On lives in the top region and Idle to Run in the inner region; the keys
            // "switch" and "go" are later used to find their path symbols.
            transition("Off", "On", top, "switch")
            transition("Idle", "Run", el("inner") as Region, "go")
        }
    }

    /**
     * Called only from the session in init: the new transition is added to the region first, then
     * its source and target vertices are set.
     */
    private fun transition(from: String, to: String, region: Region, key: String) {
        val t = project.elementsFactory.createTransitionInstance()
        ModelElementsManager.getInstance().addElement(t, region)
        t.source = el(from) as Vertex
        t.target = el(to) as Vertex
        ids[key] = t.id
    }

    /**
     * The cast fails when neither the key nor the id it maps to names an element in the project.
     */
    fun el(key: String): Element = project.getElementByID(ids[key] ?: key) as Element

    /** diagram/create of [type] under [owner], returning the diagram's id. */
    fun diagram(type: String, owner: String, name: String): String =
        Mcp.obj("diagram", "create", type, ref(ids[owner]), name)["id"] as String

    /**
     * Turns a diagram element id into the diagram's presentation element; the !! fails when the
     * project returns no presentation element for that diagram.
     */
    fun pe(diagramId: String): DiagramPresentationElement = project.getDiagram(project.getElementByID(diagramId) as Diagram)!!

    /** Every symbol on the diagram, depth first. */
    fun symbols(diagramId: String): List<PresentationElement> {
        // Each child is followed by its own descendants, and the diagram itself is left out; with
        // engine holding shaft, the list reads engine, shaft, wheel, hub and so on.
        fun walk(p: PresentationElement): List<PresentationElement> = p.presentationElements.flatMap { listOf(it) + walk(it) }
        return walk(pe(diagramId))
    }

    /**
     * el(key) is evaluated once for every symbol, and matching is by element equality, so a part
     * and the type it uses are told apart.
     */
    fun symbolsOf(diagramId: String, key: String) = symbols(diagramId).filter { it.element == el(key) }
}

class DiagramTest {
    /**
     * Diagram type names as diagram/list reports them and diagram/create accepts them.
     */
    private val ibd = "SysML Internal Block Diagram"
    private val smd = "SysML State Machine Diagram"

    @Test
    fun `an IBD is created, presented with parts, ports and the connector, exported, selected and highlighted`() {
        val m = DiagramModel("ibd")
        assertTrue(Mcp.call("diagram", "list").let { it as List<*> }.containsAll(listOf(ibd, smd)))
        val d = m.diagram(ibd, "System", "Inside")
        // diagram/create also makes the new diagram the active one, so its id is what the project
        // reports as active right after the call.
        assertEquals(d, m.project.getActiveDiagram()?.diagram?.id, "create opens the diagram")

        val shown = Mcp.obj("diagram", "present", ref(d))
        // present reports whether it ran a layout; the overlap check below depends on that layout.
        assertEquals(true, shown["layout"])
        val engine = m.symbolsOf(d, "engine").single()
        val wheel = m.symbolsOf(d, "wheel").single()
        assertTrue(engine is PartView && wheel is PartView)
        // A port symbol must be a child of its own part's symbol, which is checked by identity
        // rather than by element.
        assertTrue(m.symbolsOf(d, "shaft").single().let { it is PortView && it.parent === engine })
        assertTrue(m.symbolsOf(d, "hub").single().parent === wheel)
        val path = m.symbolsOf(d, "link").single() as PathElement
        // The two ends are compared as a set because a connector has no direction; for transitions
        // later the order is checked.
        assertEquals(setOf(m.el("shaft"), m.el("hub")), setOf(path.getClient().element, path.getSupplier().element))
        assertFalse(engine.bounds.intersects(wheel.bounds), "laid out without overlap")
        // A second present reuses the symbols.
        Mcp.call("diagram", "present", ref(d))
        // Presenting again must not add symbols, so the count of part and connector symbols stays
        // at one.
        assertEquals(1, m.symbolsOf(d, "engine").size)
        assertEquals(1, m.symbolsOf(d, "link").size)

        val dir = Files.createTempDirectory("omf-export").toFile()
        val png = File(dir, "ibd.png")
        val svg = File(dir, "ibd.svg")
        // The same call gets a .png and an .svg path; the test expects raster pixels from the
        // first and SVG text naming the symbols from the second.
        Mcp.call("diagram", "exportImage", ref(d), png.absolutePath)
        Mcp.call("diagram", "exportImage", ref(d), svg.absolutePath)
        val image = ImageIO.read(png)
        // Every second pixel in both directions is sampled; more than two distinct colours is
        // taken to mean that more than a blank background was drawn.
        val colours = (0 until image.width step 2).flatMap { x -> (0 until image.height step 2).map { y -> image.getRGB(x, y) } }.toSet()
        assertTrue(image.width > engine.bounds.width && colours.size > 2, "the PNG draws the symbols")
        assertTrue(svg.readText().let { it.contains("<svg") && it.contains("engine") && it.contains("hub") })

        val selected = Mcp.obj("diagram", "select", ref(d), ref(m.ids["wheel"]))
        // select answers with the symbols it selected: one, because wheel has a single symbol on
        // this diagram.
        assertEquals(1, (selected["symbols"] as List<*>).size)
        val selection = Mcp.obj("diagram", "getSelection")
        assertEquals(listOf(m.ids["wheel"]), (selection["elements"] as List<*>).map { (it as Map<*, *>)["id"] })

        Mcp.call("diagram", "highlight", ref(d), listOf(ref(m.ids["engine"])), mapOf("keep" to true))
        val surface = DiagramSurface.getDiagramSurface(m.pe(d))!!
        // The highlight adds one painter to the diagram surface; clearHighlight reports how many
        // it removed and leaves none.
        assertEquals(1, surface.getPainters().size)
        assertEquals(1, Mcp.obj("diagram", "clearHighlight", ref(d))["removed"])
        assertEquals(0, surface.getPainters().size)
    }

    @Test
    fun `a state machine diagram shows the composite state's regions and every transition, laid out region by region`() {
        val m = DiagramModel("smd")
        val d = m.diagram(smd, "Life", "Life states")
        val shown = Mcp.obj("diagram", "present", ref(d))
        // A state machine diagram is laid out by the "stateMachine" strategy, which present names
        // in its reply.
        assertEquals("stateMachine", shown["layoutStrategy"])
        val on = m.symbolsOf(d, "On").single() as StateView
        // On's symbol has exactly one region symbol, matching the single region "inner".
        val region = on.regions!!.single()
        val idle = m.symbolsOf(d, "Idle").single()
        // Idle's ancestors are walked from its parent up until null, so the region may be its
        // direct parent or a further ancestor.
        assertTrue(generateSequence(idle.parent) { it.parent }.contains(region), "inner states sit in the region")
        assertTrue(region.bounds.contains(idle.bounds) && on.bounds.contains(region.bounds))
        for (t in listOf("switch", "go")) {
            val path = m.symbolsOf(d, t).single() as PathElement
            val transition = m.el(t) as Transition
            // For a transition the path's client must be the source and its supplier the target,
            // in that order.
            assertEquals(listOf(transition.source, transition.target), listOf(path.getClient().element, path.getSupplier().element), t)
        }
        assertFalse(m.symbolsOf(d, "Idle").single().bounds.intersects(m.symbolsOf(d, "Run").single().bounds))

        // presentAll presents both diagrams; a BDD, which present does not fill, reports the code's error.
        m.diagram(ibd, "System", "Inside")
        val bdd = m.diagram("SysML Block Definition Diagram", "System", "Blocks")
        // The model now has three diagrams: the state machine diagram, the IBD and the BDD;
        // presentAll answers one map per diagram, here keyed by diagramId.
        val all = (Mcp.call("diagram", "presentAll") as List<*>).associateBy { (it as Map<*, *>)["diagramId"] }
        assertEquals(3, all.size)
        assertEquals(true, (all[d] as Map<*, *>)["layout"])
        // The BDD's failure appears as an "error" entry in its own map, while the other diagrams
        // are still presented.
        assertTrue(((all[bdd] as Map<*, *>)["error"] as String).startsWith("diagram.present supports"))
        assertEquals("stateMachine", Mcp.obj("diagram", "layout", ref(d))["layoutStrategy"])
    }

    @Test
    fun `harmless mistakes answer the code's own errors`() {
        val m = DiagramModel("mistakes")
        val d = m.diagram(ibd, "System", "Inside")
        // An export path must be absolute, so a relative path is rejected with an error message.
        val relative = assertThrows(McpError::class.java) { Mcp.call("diagram", "exportImage", ref(d), "out/ibd.png") }
        assertTrue(relative.message!!.contains("path must be absolute"), relative.message)
        val notDiagram = assertThrows(McpError::class.java) { Mcp.call("diagram", "present", ref(m.ids["System"])) }
        assertTrue(notDiagram.message!!.contains("diagram present requires a diagram element id"), notDiagram.message)
        val type = assertThrows(McpError::class.java) { Mcp.call("diagram", "create", "Sequence", ref(m.ids["System"])) }
        assertTrue(type.message!!.contains("Unknown diagram type"), type.message)
        // create accepts a state machine diagram under the block System; present then rejects it
        // because the diagram's owner is no StateMachine.
        val owner = assertThrows(McpError::class.java) { Mcp.call("diagram", "present", ref(m.diagram(smd, "System", "Wrong"))) }
        assertTrue(owner.message!!.contains("owner must be a StateMachine"), owner.message)
    }

    @Test
    fun `layout category methods fill the active diagram, without one the code's error`() {
        val m = DiagramModel("layout")
        // Before any diagram is created there is no active diagram, so the layout methods fail;
        // creating the IBD below makes it active.
        assertThrows(McpError::class.java) { Mcp.call("layout", "refreshPart", ref(m.ids["engine"])) }
            .let { assertTrue(it.message!!.contains("No active diagram"), it.message) }
        // GET /layout lists the category's method names, among them the two used here.
        assertTrue(Mcp.get("/layout").second.let { it.contains("refreshPart") && it.contains("displayAllPaths") })
        val d = m.diagram(ibd, "System", "Inside")
        assertEquals(true, Mcp.obj("layout", "refreshPart", ref(m.ids["engine"]))["applied"])
        Mcp.call("layout", "refreshPart", ref(m.ids["wheel"]))
        Mcp.call("layout", "refreshAllPorts", ref(m.ids["Engine"]), ref(m.ids["engine"]))
        Mcp.call("layout", "refreshAllPorts", ref(m.ids["Wheel"]), ref(m.ids["wheel"]))
        assertTrue(m.symbolsOf(d, "engine").single() is PartView)
        assertTrue(m.symbolsOf(d, "hub").single().parent === m.symbolsOf(d, "wheel").single())
        // The ids of all port symbols are passed as one list; displayAllPaths must then show the
        // connector between them once.
        val shapes = m.symbols(d).filter { it is PortView }.map { ref(it.id) }
        Mcp.call("layout", "displayAllPaths", shapes)
        assertEquals(1, m.symbolsOf(d, "link").size)
    }

    @Test
    fun `a symbol's colours and all symbols of elements coloured, a bad colour fails before any change`() {
        val m = DiagramModel("color")
        val d = m.diagram(ibd, "System", "Inside")
        Mcp.call("diagram", "present", ref(d))
        val engine = m.symbolsOf(d, "engine").single()
        // Colours are given either as a "#rrggbb" string or as an integer; both are set on the
        // same symbol.
        Mcp.call("color", "setFillColor", ref(engine.id), "#00ff00")
        Mcp.call("color", "setLineColor", ref(engine.id), 0x0000ff)
        assertEquals(Color(0x00ff00), engine.getFillColor())
        assertEquals(Color(0x0000ff), engine.getLineColor())

        val result = Mcp.obj("color", "setElementFillColor", ref(d), listOf(ref(m.ids["engine"]), ref(m.ids["wheel"]), ref(m.ids["Life"])), "#ff0000")
        // Life has no symbol on the IBD, so it is listed under "missing" and only the two parts
        // count as coloured.
        assertEquals(2, result["colored"])
        assertEquals(listOf(m.ids["Life"]), (result["missing"] as List<*>).map { (it as Map<*, *>)["id"] })
        assertEquals(Color(0xff0000), engine.getFillColor())
        // A single element reference is accepted where a list was passed above.
        Mcp.call("color", "setElementLineColor", ref(d), ref(m.ids["wheel"]), "#ff0000")
        assertEquals(Color(0xff0000), m.symbolsOf(d, "wheel").single().getLineColor())

        // "#zz0000" is no valid hex colour; wheel's fill stays red, so the colour is checked
        // before any symbol changes.
        assertThrows(McpError::class.java) { Mcp.call("color", "setElementFillColor", ref(d), ref(m.ids["wheel"]), "#zz0000") }
        assertEquals(Color(0xff0000), m.symbolsOf(d, "wheel").single().getFillColor())
        // setFillColor needs a symbol id, so the id of a model element is rejected.
        assertThrows(McpError::class.java) { Mcp.call("color", "setFillColor", ref(m.ids["wheel"]), "#ff0000") }
            .let { assertTrue(it.message!!.contains("must be a PresentationElement"), it.message) }
    }
}
