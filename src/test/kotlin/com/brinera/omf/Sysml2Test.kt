/*
 * MCP "sysml2" on the SysML v2 stand-ins: a project created, text imported, its tree and text read
 * back, reopened after closing, then its part simulated step by step. Then the rules these rest on: the
 * textual notation round trip (quoted names, a second root, an inner element exporting its root) and its
 * errors; the bridge script as Sysml2Simulation reads it (step clamp, since cursor, dropped '~' signals,
 * part paths, simStep before simRun); createProject's reuse and the "not a SysML v2 project" guard;
 * {"elementId":…} arguments with options.
 */
package com.brinera.omf

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class Sysml2Test {
    /**
     * This text is imported and then expected back exactly from exportText, so the export must
     * reproduce its indentation and newlines.
     */
    private val text = "package Vehicles {\n    part def Engine;\n    part def Car {\n        part engine : Engine;\n    }\n    part car : Car;\n}\n"

    private fun s2(name: String, vararg args: Any?): Any? = Mcp.call("sysml2", name, *args)
    private fun obj(name: String, vararg args: Any?) = s2(name, *args) as Map<*, *>
    private fun fails(name: String, vararg args: Any?): String =
        runCatching { s2(name, *args) }.exceptionOrNull()?.message ?: "no error"
    private fun exported(vararg args: Any?) = obj("exportText", *args)["text"]
    private fun time() = (obj("simStatus")["time"] as Number).toInt()

    /** A new SysML v2 project (blocking) holding [text]; answers its name. */
    private fun project(): String {
        TestHost.ensure()
        val name = "S2-" + System.nanoTime()
        // A fresh name is never reused, so "reused" is false.
        assertEquals(false, obj("createProject", mapOf("name" to name, "async" to false))["reused"])
        s2("importText", text)
        return name
    }

    @Test
    fun `text in, tree and text out, reopened, simulated step by step`() {
        TestHost.ensure()
        assertEquals(true, obj("status")["installed"])
        val name = "S2-" + System.nanoTime()
        // Without async false the project is made in the background. The loop below waits with no
        // time limit until it stops running.
        assertEquals("accepted", obj("createProject", name)["status"])
        while (Mcp.obj("project", "getAsyncStatus")["running"] == true) Thread.sleep(50)
        s2("importText", text)
        // One import yields one root, the package, whose members keep the order of the text.
        assertEquals(1, (s2("roots") as List<*>).size)
        val pkg = (obj("tree")["members"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("Engine", "Car", "car"), (pkg["members"] as List<*>).map { (it as Map<*, *>)["name"] })
        assertEquals(text, exported())
        // After close, openProject by name finds the stored project, and the export matching again
        // shows the import was saved.
        Mcp.call("project", "close")
        assertEquals(name, obj("openProject", mapOf("name" to name, "async" to false))["title"])
        assertEquals(text, exported())

        // simRun takes a qualified name and answers the started element.
        assertEquals("Vehicles::car", (obj("simRun", "Vehicles::car")["started"] as Map<*, *>)["qualifiedName"])
        while (obj("simStatus")["ready"] != true) Thread.sleep(50)
        s2("simSend", "start")
        // Right after "start" is sent, car is in start while car.engine is still idle.
        assertEquals(mapOf("car" to listOf("start"), "car.engine" to listOf("idle")), s2("simStates"))
        s2("simStep")
        // After one step, the engine has also moved to start.
        assertEquals(mapOf("car" to listOf("start"), "car.engine" to listOf("start")), s2("simStates"))
        val kinds = (s2("simLog") as List<*>).map { (it as Map<*, *>)["kind"] }.toSet()
        // Only the set of log kinds is checked, not their order or count.
        assertEquals(setOf("enter", "exit", "inject", "accept", "send"), kinds)
        assertEquals(listOf("Car", "Engine"), (s2("simParts") as List<*>).map { (it as Map<*, *>)["type"] })
        // simEval evaluates an expression inside the running simulation, and here the execution
        // time is 2.
        assertEquals(2, (s2("simEval", "getExecution().time") as Number).toInt())
        assertEquals(true, obj("simStop")["terminated"])
        // After simStop, status calls fail as if simRun had never run.
        assertEquals("SysML v2 simulation window is not open (sysml2/simRun first)", fails("simStatus"))
    }

    @Test
    fun `textual notation - quoted names, a bad text adds nothing, a file makes a second root, inner elements export their root`() {
        project()
        // Quoted segments resolve like plain names.
        assertEquals("Vehicles::Car", obj("tree", "'Vehicles'::'Car'")["qualifiedName"])
        assertEquals("No SysML v2 element 'Vehicles::Nope'", fails("tree", "Vehicles::Nope"))
        // Import errors give the line number of the problem.
        assertEquals("line 2: no part definition 'Nope'", fails("importText", "package Bad {\n part x : Nope; }"))
        assertEquals("line 1: expected ';' or '{' but found the end of the text", fails("importText", "package Bad"))
        assertEquals("importText requires the SysML v2 text, or {\"file\": absolute path}", fails("importText", " "))
        // The failed imports added nothing, so the export is unchanged.
        assertEquals(text, exported())

        // In the Kotlin string, \\' yields \' in the text, the escaped quote inside the name
        // 'It\'s'.
        val quoted = "package 'Fuel Tank' {\n    part def 'It\\'s';\n    part p : Vehicles::Engine;\n}\n"
        // The file starts with a comment line, "// tank", which does not come back in the export
        // compared below.
        val file = Files.createTempFile("s2", ".sysml").also { Files.writeString(it, "// tank\n$quoted") }
        // The file's package becomes a second root beside Vehicles.
        assertEquals(2, (obj("importText", mapOf("file" to file.toString()))["roots"] as List<*>).size)
        // Exporting an inner element gives its whole root's text, and "exported" names that root.
        val inner = obj("exportText", "'Fuel Tank'::p")
        assertEquals(quoted, inner["text"])
        assertEquals((s2("roots") as List<*>)[1], inner["exported"])
        // With no argument, the export still gives only Vehicles' text.
        assertEquals(text, exported())
    }

    @Test
    fun `simulation bridge - simStep before simRun, step clamp, since cursor, dropped tilde signals, part paths`() {
        project()
        assertEquals("SysML v2 simulation window is not open (sysml2/simRun first)", fails("simStep"))
        s2("simRun", "Vehicles::car")
        val t = time()
        // count 0 still advances the time by one step.
        s2("simStep", mapOf("count" to 0))
        assertEquals(t + 1, time())
        s2("simStep", mapOf("count" to 50000))
        // 50000 is clamped, so the time advances by 10000, which puts it 10001 past the start.
        assertEquals(t + 10001, time())

        // logSize marks where this part's log entries begin, and "since" answers only the entries
        // after it.
        val cursor = (obj("simStatus")["logSize"] as Number).toInt()
        s2("simSend", "~probe", mapOf("part" to "car.engine"))
        // "engine" is taken relative to car, and steps 2 runs two steps after the send.
        s2("simSend", "go", mapOf("part" to "engine", "steps" to 2))
        val log = (s2("simLog", mapOf("since" to cursor)) as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("accept", "exit", "enter", "inject", "accept", "exit", "enter"), log.map { it["kind"] })
        // Only entries that carry a signal are kept here, three of them.
        assertEquals(listOf("~probe", "go", "go"), log.mapNotNull { it["signal"] })
        // The error names the root part, car, as the place searched.
        assertEquals("no part 'wheel' in car", fails("simSend", "go", mapOf("part" to "wheel")))
        assertTrue(fails("simEval", "nope()").contains("nope"))
    }

    @Test
    fun `createProject - reuses an open or stored project, guards non SysML v2 projects, needs a name`() {
        val name = project()
        // An open project of the same name is answered with reused true.
        assertEquals(true, obj("createProject", mapOf("name" to name, "async" to false))["reused"])
        Mcp.call("project", "close")
        // A closed but stored project is reopened, and its text exports unchanged.
        assertEquals(true, obj("createProject", mapOf("name" to name, "async" to false))["reused"])
        assertEquals(text, exported())
        assertEquals("createProject requires a project name", fails("createProject", mapOf("name" to " ")))
        // A plain SysML project becomes active, and sysml2 calls then refuse it with a message
        // naming it.
        Mcp.call("project", "createSysML", mapOf("name" to "Uml-$name", "async" to false))
        assertEquals("Active project 'Uml-$name' is not a SysML v2 project (sysml2/createProject)", fails("tree"))
    }

    @Test
    fun `elementId arguments keep their options`() {
        project()
        val car = obj("tree", "Vehicles::Car")["id"]
        val shallow = obj("tree", mapOf("elementId" to car, "depth" to 0))
        // depth 0 gives the member count, Car's single part, but no members list.
        assertEquals(1, (shallow["memberCount"] as? Number)?.toInt())
        assertNull(shallow["members"])
        val file = Files.createTempDirectory("s2").resolve("out.sysml")
        // Export to a file answers the path, and the file holds the whole root's text.
        assertEquals(file.toString(), obj("exportText", mapOf("elementId" to car, "file" to file.toString()))["file"])
        assertEquals(text, Files.readString(file))
        // simRun also takes an element reference, here the part car.
        assertEquals("car", (obj("simRun", Mcp.ref(obj("tree", "Vehicles::car")["id"]))["started"] as Map<*, *>)["name"])
    }
}
