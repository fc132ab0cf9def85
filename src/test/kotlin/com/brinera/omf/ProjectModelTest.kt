/*
 * The project, model, create, factory, browser and undo categories over MCP (tools/call on
 * 127.0.0.1:9851/mcp), as a new user runs them: project (createSysML in the background or
 * blocking, saved file opened again, get, getAll, close), model (read, set by reflection, remove,
 * vertical, transverse, portContext), the create catalogue, the factory category, browser
 * selection, undo/redo; with the code's own errors.
 */
package com.brinera.omf

import com.brinera.omf.omf_core_framework.feature.bridge.JsonUtil
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File

/**
 * Most tests start from a fresh project made active through MCP, and they share one host, so later
 * tests see projects and selections left by earlier ones. Only the transverse test edits the model
 * directly through the host API.
 */
class ProjectModelTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun host() {
            // ensure starts a host only when none is running or the last one was stopped, so this
            // class still finds a server after StartTest stops the host.
            TestHost.ensure()
        }
    }

    /**
     * Adding System.nanoTime makes each name distinct within the shared host, so createSysML does
     * not return an already open project of the same name, as the rules test shows it would.
     */
    private fun unique(prefix: String) = prefix + System.nanoTime()
    /**
     * JSON replies arrive as maps. A non-map reply or a missing "id" fails here with a cast
     * exception, not an assertion.
     */
    private fun id(element: Any?) = (element as Map<*, *>)["id"] as String
    /**
     * The list order follows the reply, which the vertical and getElementsByName assertions
     * compare exactly.
     */
    private fun ids(elements: Any?) = (elements as List<*>).map { id(it) }

    /** A new SysML project, made active, created with {"async":false}; returns its root id. */
    private fun newProject(): String {
        // With "async" false the call blocks until the project exists, so status is already
        // "complete" and the file checked on the next line is already written.
        val project = Mcp.obj("project", "createSysML", mapOf("name" to unique("PM"), "async" to false))
        assertEquals("complete", project["status"])
        assertTrue(File(project["filePath"] as String).isFile)
        // The root id is the owner of top-level elements in the tests that call this.
        return id(project["root"])
    }

    /**
     * The create category takes the kind as the call name and the owner reference and name as
     * positional arguments; only the new element's id is kept.
     */
    private fun create(kind: String, owner: String, name: String) = id(Mcp.call("create", kind, Mcp.ref(owner), name))
    /**
     * A GET on /mcp/<category> answers an object whose "calls" list names that category's
     * operations; the create and factory tests inspect it.
     */
    private fun calls(category: String) = (JsonUtil.parse(Mcp.get("/$category").second) as Map<*, *>)["calls"]
    private fun element(elementId: String) = Mcp.obj("model", "getElementByID", elementId)
    /**
     * assertThrows returns the McpError, whose message is the text of the isError result, so
     * errors are compared word for word. A call that succeeds fails the test instead.
     */
    private fun fails(category: String, name: String, vararg args: Any?): String =
        assertThrows(McpError::class.java) { Mcp.call(category, name, *args) }.message!!

    /** Polls project/getAsyncStatus until the background operation stops running. */
    private fun awaitAsync(): Map<*, *> {
        // There is a 20 second limit, so a hung background job fails with its last status instead
        // of looping forever.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            val status = Mcp.obj("project", "getAsyncStatus")
            // Any value but true, including a missing key, ends the wait, so the returned map may
            // describe a finished or a failed operation.
            if (status["running"] != true) return status
            assertTrue(System.currentTimeMillis() < deadline, "still running: $status")
            // Polling every 50 ms gives roughly 400 polls before the deadline.
            Thread.sleep(50)
        }
    }

    @Test
    fun `project - createSysML in the background, saved, closed and opened again with its elements`() {
        val name = unique("Async")
        // A bare name with no options runs in the background. The reply is "accepted" with the
        // path the file will have, not the project itself.
        val accepted = Mcp.obj("project", "createSysML", name)
        assertEquals("accepted", accepted["status"])
        val path = accepted["expectedFilePath"] as String
        assertTrue(path.endsWith("$name.mdzip"), path)
        val done = awaitAsync()
        // Both values go into one list, so a failure shows ready and phase together.
        assertEquals(listOf(true, "DONE"), listOf(done["ready"], done["phase"]))
        assertTrue(File(path).isFile)

        // When the background create finishes, the new project is the current one, and both
        // getCurrent and get answer its title.
        assertEquals(name, Mcp.obj("project", "getCurrent")["title"])
        assertEquals(name, Mcp.obj("project", "get")["title"])
        // The package goes directly under the root, so after the reload it can be found by the
        // one-segment qualified name "Kept".
        val pkg = create("Package", Mcp.obj("model", "getRoot")["id"] as String, "Kept")
        assertTrue(Mcp.call("project", "getAll").let { all -> (all as List<*>).any { (it as Map<*, *>)["title"] == name } })

        // save true writes the new package into the file before closing, which the open below
        // depends on.
        Mcp.obj("project", "close", mapOf("name" to name, "save" to true))
        // The check uses filePath because after closing no entry in getAll may point at that file.
        assertFalse((Mcp.call("project", "getAll") as List<*>).any { (it as Map<*, *>)["filePath"] == path })
        val opened = Mcp.obj("project", "open", mapOf("path" to path, "async" to false))
        assertEquals(path, opened["filePath"])
        // The same id after reopening shows that element ids survive the save and the reload.
        assertEquals(pkg, Mcp.obj("model", "getByQualifiedName", "Kept")["id"])
        // close also takes a bare path string. Closing here keeps this project out of later tests.
        Mcp.obj("project", "close", path)
    }

    @Test
    fun `project rules - an open name is reused, a failed background create is reported, bad names answer errors`() {
        val name = unique("Twice")
        val first = Mcp.obj("project", "createSysML", mapOf("name" to name, "async" to false))
        // The repeated name runs without async false, yet the reply is the open project's id with
        // status "complete", so no second project is started.
        val again = Mcp.obj("project", "createSysML", name)
        assertEquals(listOf(first["id"], "complete"), listOf(again["id"], again["status"]))

        // The folder under /proc cannot be made, so this background create fails; its reply is not
        // read.
        Mcp.obj("project", "createSysML", mapOf("name" to "Bad", "path" to "/proc/no-such-dir/Bad.mdzip"))
        val failed = awaitAsync()
        // The error names the folder that could not be made, not the file.
        assertEquals(listOf("FAILED", "Cannot create the project folder /proc/no-such-dir"), listOf(failed["phase"], failed["error"]))
        assertEquals("failed", Mcp.obj("project", "getCurrent")["status"])
        // A later successful background create replaces the failed status that getCurrent reports.
        Mcp.obj("project", "createSysML", unique("After"))
        assertEquals("DONE", awaitAsync()["phase"])
        assertEquals("complete", Mcp.obj("project", "getCurrent")["status"])

        assertEquals("Project file not found: /no/such.mdzip", fails("project", "open", "/no/such.mdzip"))
        assertEquals("No open project matching: nothing-open", fails("project", "close", "nothing-open"))
        assertEquals("Unknown project MCP operation: frob", fails("project", "frob"))
    }

    @Test
    fun `model - read by id, name and qualified name, set by reflection, vertical, remove`() {
        // newProject leaves the new project active, so getRoot answers its root.
        val root = newProject()
        assertEquals(root, Mcp.obj("model", "getRoot")["id"])
        val pkg = create("Package", root, "Sys")
        val block = create("Block", pkg, "Pump")
        val part = create("Property", block, "shaft")
        assertEquals("Pump", element(block)["name"])
        // The project is new, so exactly one element is named "Pump".
        assertEquals(listOf(block), ids(Mcp.call("model", "getElementsByName", "Pump")))
        assertEquals(block, Mcp.obj("model", "getByQualifiedName", "Sys::Pump")["id"])
        // The qualified name resolves both without and with the root's own name, "Model", in
        // front.
        assertEquals(block, Mcp.obj("model", "getByQualifiedName", "Model::Sys::Pump")["id"])

        // set turns the property name into a setter name, so "name" becomes setName, and it
        // answers the changed element.
        assertEquals("Pump2", Mcp.obj("model", "set", Mcp.ref(block), "name", "Pump2")["name"])
        // The reference argument is resolved to the block before the setter runs, and the reply
        // reports the new type as typeId.
        assertEquals(block, Mcp.obj("model", "set", Mcp.ref(part), "type", Mcp.ref(block))["typeId"])
        // "frob" becomes setFrob in the same way, and the error names that setter and the
        // element's metaclass.
        assertEquals("No setter setFrob on Property", fails("model", "set", Mcp.ref(part), "frob", 1))

        // Without a direction or options, vertical lists direct children only, so the part under
        // the block is missing.
        assertEquals(listOf(block), ids(Mcp.call("model", "vertical", Mcp.ref(pkg))))
        // recursive adds deeper elements after their owner: the block, then its part.
        assertEquals(listOf(block, part), ids(Mcp.call("model", "vertical", Mcp.ref(pkg), mapOf("recursive" to true))))
        // ancestors goes upward one owner at a time: block, package, root.
        assertEquals(listOf(block, pkg, root), ids(Mcp.call("model", "vertical", Mcp.ref(part), "ancestors")))
        // owner answers a single object, not a list.
        assertEquals(block, Mcp.obj("model", "vertical", Mcp.ref(part), "owner")["id"])
        assertEquals("Unknown vertical direction 'up' (use children, owner, or ancestors)", fails("model", "vertical", Mcp.ref(part), "up"))

        // After remove, the id no longer resolves, which the first error below shows.
        assertEquals(true, Mcp.obj("model", "remove", Mcp.ref(part))["removed"])
        assertEquals("No element for id $part", fails("model", "getElementByID", part))
        // An empty string counts as a missing name.
        assertEquals("getElementsByName requires a name string", fails("model", "getElementsByName", ""))
        assertEquals("No element for qualified name: Sys::Nothing", fails("model", "getByQualifiedName", "Sys::Nothing"))
    }

    @Test
    fun `model - transverse lists related elements, portContext a port's flow properties`() {
        val root = newProject()
        val base = create("Block", root, "Base")
        val derived = create("Block", root, "Derived")
        // The generalization is built inside a named session through the host API rather than over
        // MCP.
        val project = Application.getInstance().projectsManager.activeProject!!
        SessionManager.getInstance().executeInsideSession(project, "generalization") {
            // general is Base and the owner is Derived, so Derived is the specific side.
            val generalization = project.elementsFactory.createGeneralizationInstance()
            generalization.general = project.getElementByID(base) as Class
            ModelElementsManager.getInstance().addElement(generalization, project.getElementByID(derived) as Class)
        }
        val related = Mcp.call("model", "transverse", Mcp.ref(derived)) as List<*>
        // Exactly one related element is expected: Base, tagged with the relationship's metaclass
        // name.
        assertEquals(listOf(base to "Generalization"), related.map { (it as Map<*, *>)["id"] to it["relationship"] })

        val flows = create("InterfaceBlock", root, "Flows")
        val signal = create("Signal", root, "Tick")
        // The flow property on the interface block is typed by the signal, with direction "out".
        Mcp.call("factory", "createFlowProperty", Mcp.ref(flows), "tick", Mcp.ref(signal), "out")
        // The port on Base is typed by the interface block, which is where portContext finds its
        // flows.
        val port = id(Mcp.call("factory", "SysMLFactory.createPort", Mcp.ref(base), "p", Mcp.ref(flows)))
        // portContext goes from the port to its type and answers that interface block and its flow
        // properties.
        val context = Mcp.obj("model", "portContext", Mcp.ref(port))
        assertEquals(flows, id(context["interfaceBlock"]))
        val flow = (context["flowProperties"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("tick", "out", "Tick"), listOf(flow["flowPropertyName"], flow["direction"], flow["signalName"]))
        // A block is refused, so the port made by SysMLFactory.createPort is accepted as a
        // ProxyPort.
        assertEquals("portContext requires a ProxyPort element id", fails("model", "portContext", Mcp.ref(base)))
    }

    @Test
    fun `model - a stereotype icon and an element image from a file`() {
        val root = newProject()
        val image = File.createTempFile("icon", ".png").apply { deleteOnExit() }
        // A real 4x4 RGB image is written as PNG, so the file can be read as an image.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image)
        val block = create("Block", root, "Pictured")
        val withImage = Mcp.obj("model", "assignElementImage", Mcp.ref(block), image.path)
        // The reply records the file path as given and the format as "png".
        assertEquals(listOf(image.path, "png"), listOf(withImage["customImageLocation"], withImage["customImageFormat"]))
        // More than one element is named "Block", and single requires exactly one of them to be a
        // Stereotype.
        val stereotype = ids(Mcp.call("model", "getElementsByName", "Block")).single { element(it)["metaclass"] == "Stereotype" }
        assertEquals(true, Mcp.obj("model", "assignStereotypeIcon", Mcp.ref(stereotype), image.path)["hasIcon"])
        // The error text gives the element's human name, "Block Pictured".
        assertEquals("Element is not a Stereotype: Block Pictured", fails("model", "assignStereotypeIcon", Mcp.ref(block), image.path))
        assertEquals("Image file not found: /no/such.png", fails("model", "assignElementImage", Mcp.ref(block), "/no/such.png"))
    }

    @Test
    fun `create - the catalogue names the kinds each owner takes and creates every kind`() {
        val root = newProject()
        // The create category lists 11 calls.
        assertEquals(11, (calls("create") as List<*>).size)
        val pkg = create("Package", root, "P")
        // The generic "create" call takes the kind as its first argument and has the same effect
        // as the named form.
        val block = id(Mcp.call("create", "create", "Block", Mcp.ref(pkg), "B"))
        val machine = create("StateMachine", block, "SM")
        // list answers the kinds an owner accepts, in catalogue order.
        assertEquals(listOf("Package", "Block", "InterfaceBlock", "ConstraintBlock", "Signal", "StateMachine"),
            Mcp.call("create", "list", Mcp.ref(pkg)))
        assertEquals(listOf("Property", "Port", "FlowProperty", "StateMachine"), Mcp.call("create", "list", Mcp.ref(block)))
        // A state machine accepts Region but not State; State goes under the region, as created
        // below.
        assertEquals(listOf("Property", "Port", "FlowProperty", "Region"), Mcp.call("create", "list", Mcp.ref(machine)))

        // Each kind gets the name "a" plus the kind, so Signal becomes "aSignal".
        val created = mapOf(
            "InterfaceBlock" to pkg, "ConstraintBlock" to pkg, "Signal" to pkg,
            "Property" to block, "Port" to block, "FlowProperty" to block,
        ).map { (kind, owner) -> Triple(kind, owner, create(kind, owner, "a$kind")) }
        val region = create("Region", machine, "R")
        val state = create("State", region, "S")
        // The State is added to the same checks with its own owner and its name "S".
        for ((kind, owner, made) in created + Triple("State", region, state)) {
            val info = element(made)
            assertEquals(listOf(owner, if (kind == "State") "S" else "a$kind"), listOf(info["ownerId"], info["name"]), kind)
        }
        // A Block with no owner or name is placed under the root.
        assertEquals(root, element(id(Mcp.call("create", "Block")))["ownerId"])

        // The error lists the kinds allowed under a package, starting with Package and Block. Only
        // that prefix is fixed here.
        assertTrue(fails("create", "Port", Mcp.ref(pkg), "x").startsWith("A Port cannot be created under Package P; types allowed there: Package, Block"))
        assertTrue(fails("create", "Gizmo", Mcp.ref(pkg)).startsWith("Unknown element type \"Gizmo\"; known types: Package"))
    }

    @Test
    fun `factory - SysMLFactory methods by qualified and bare name, with their argument errors`() {
        val root = newProject()
        val calls = calls("factory") as List<*>
        // Factory calls are listed as qualified names, and none contains ".get", so getters are
        // not offered.
        assertTrue(calls.contains("SysMLFactory.createBlock") && calls.none { (it as String).contains(".get") }, calls.toString())
        val block = Mcp.obj("factory", "SysMLFactory.createBlock", Mcp.ref(root))
        // With only an owner the block has no name, so its humanName is just "Block".
        assertEquals(listOf("Block", root), listOf(element(id(block))["humanName"], element(id(block))["ownerId"]))
        // The bare name without "SysMLFactory." still finds the method.
        val interfaceBlock = Mcp.obj("factory", "createInterfaceBlock", Mcp.ref(root), "IB")
        assertEquals("Interface Block IB", interfaceBlock["humanName"])

        val arity = fails("factory", "SysMLFactory.createBlock", Mcp.ref(root), "x", "y")
        // Three arguments match no overload, and the error lists the argument counts that exist.
        assertTrue(arity.startsWith("Factory method SysMLFactory.createBlock has no overload with 3 argument(s). Available argument counts: "), arity)
        // The counts are compared as a set, so their order in the message does not matter; only 1
        // and 2 exist.
        assertEquals(setOf("1", "2"), arity.substringAfter("counts: ").split(", ").toSet())
        assertEquals("Unknown factory MCP method: makeThing", fails("factory", "makeThing"))
        // A null type is passed, and the direction "up" is what gets refused. Only the message's
        // ending is fixed.
        assertTrue(fails("factory", "createFlowProperty", Mcp.ref(id(block)), "f", null, "up")
            .endsWith("Flow direction must be in, out or inout, not \"up\""))
    }

    @Test
    fun `browser - select, selectByName picks by type and path, getSelection`() {
        val root = newProject()
        val first = create("Package", root, "P1")
        val second = create("Package", root, "P2")
        val valve1 = create("Block", first, "Valve")
        val valve2 = create("Block", second, "Valve")
        // An InterfaceBlock named Valve also sits in P1, so inside P1 only the type tells the two
        // apart.
        create("InterfaceBlock", first, "Valve")

        Mcp.obj("browser", "select", Mcp.ref(first))
        assertEquals(listOf(first), ids(Mcp.obj("browser", "getSelection")["elements"]))
        // The padded type " Block " is trimmed, and the path ["P2"] picks the Valve under P2. The
        // pick also becomes the browser selection.
        val picked = Mcp.obj("browser", "selectByName", mapOf("name" to "Valve", "type" to " Block ", "path" to listOf("P2")))
        assertEquals(valve2, picked["id"])
        assertEquals(listOf(valve2), ids(Mcp.obj("browser", "getSelection")["elements"]))
        // The type matches without regard to case: "block" works like "Block".
        assertEquals(valve1, Mcp.obj("browser", "selectByName", mapOf("name" to "Valve", "type" to "block", "path" to listOf("P1")))["id"])

        // Without a path, the two Blocks named Valve both match, and the error text is just
        // "ambiguous".
        assertEquals("ambiguous", fails("browser", "selectByName", mapOf("name" to "Valve", "type" to "block")))
        assertEquals("not-found", fails("browser", "selectByName", mapOf("name" to "Nope", "type" to "block")))
        assertEquals("selectByName requires a known type", fails("browser", "selectByName", mapOf("name" to "Valve", "type" to "widget")))
    }

    @Test
    fun `undo and redo - the last session, a rename, goes back and comes again`() {
        val root = newProject()
        val block = create("Block", root, "Before")
        // The rename is its own session, so one undo reverts only it.
        Mcp.call("model", "set", Mcp.ref(block), "name", "After")
        Mcp.call("undo", "undo")
        assertEquals("Before", element(block)["name"])
        Mcp.call("redo", "redo")
        assertEquals("After", element(block)["name"])
        // The redo used up the only redo step.
        assertEquals("Nothing to redo", fails("redo", "redo"))
        Mcp.call("undo", "undo")
        // The first undo reverts the rename again, and the second reverts the block's creation, so
        // its id no longer resolves.
        Mcp.call("undo", "undo")
        assertEquals("No element for id $block", fails("model", "getElementByID", block))
    }
}
