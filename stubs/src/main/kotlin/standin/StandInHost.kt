/*
 * Plain stand-in of the host tool's launcher: does what the host does at start. It loads the SysML
 * v2 stand-in plug-ins (by class name, skipped when absent), reads plugin.xml (the repository root,
 * or -Dstandin.pluginXml=<file>), creates the plug-in class it names, gives it its descriptor and
 * calls init(), opens a project file given on the command line, reports "started" to the
 * application, and shows the main window (not with -Djava.awt.headless=true). start/stop let tests
 * drive it; stop closes the plug-ins.
 */
package standin

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.project.ProjectDescriptorsFactory
import com.nomagic.magicdraw.plugins.Plugin
import com.nomagic.magicdraw.plugins.PluginDescriptor
import com.nomagic.magicdraw.plugins.PluginUtils
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory

/** A started host; see the file comment. */
class StandInHost private constructor() {
    private val started = ArrayList<Plugin>()

    /** The plug-in plugin.xml names (the OMF plug-in). */
    var plugin: Plugin? = null
        private set

    /** The main window, or null when headless or stopped. */
    @Volatile
    var window: StandInMainWindow? = null
        private set

    /** Whether [stop] has run. */
    @Volatile
    var isStopped = false
        private set

    /** Closes the main window and the started plug-ins (the plugin.xml one first) and unregisters them. */
    @Synchronized
    fun stop() {
        if (isStopped) return
        isStopped = true
        window?.let { w ->
            window = null
            if (SwingUtilities.isEventDispatchThread()) w.dispose() else SwingUtilities.invokeAndWait { w.dispose() }
        }
        for (p in started.reversed()) {
            try {
                p.close()
            } finally {
                PluginUtils.unregister(p)
            }
        }
        started.clear()
    }

    private fun startPlugin(p: Plugin) {
        PluginUtils.register(p)
        if (!p.isSupported()) return
        p.init()
        started.add(p)
    }

    companion object {
        /** Class names of the SysML v2 stand-in plug-ins, loaded before the OMF plug-in when present. */
        private val HOST_PLUGINS = listOf(
            "com.dassault_systemes.modeler.magic.sysml.StandInSysmlPlugin",
            "com.dassault_systemes.modeler.magic.sysml.simulation.StandInSimulationPlugin",
        )

        /** Starts the host from the command line: `[project file]`; exits when the main window closes. */
        @JvmStatic
        fun main(args: Array<String>) {
            val host = start(args)
            if (host.window == null) {
                println("Stand-in host started headless; press Ctrl+C to stop.")
                Runtime.getRuntime().addShutdownHook(Thread { host.stop() })
                Thread.currentThread().join()
            } else {
                host.window?.exitOnClose = true
            }
        }

        /** Starts a host: plug-ins, the project file named by the first argument not starting with "-", "started", window. */
        @JvmStatic
        fun start(args: Array<String>): StandInHost {
            val host = StandInHost()
            for (className in HOST_PLUGINS) {
                val cls = try {
                    Class.forName(className)
                } catch (e: ClassNotFoundException) {
                    continue
                }
                host.startPlugin(cls.getDeclaredConstructor().newInstance() as Plugin)
            }

            val descriptor = readPluginXml(File(System.getProperty("standin.pluginXml") ?: "plugin.xml"))
            val omf = Class.forName(descriptor.className).getDeclaredConstructor().newInstance() as Plugin
            omf.descriptor = descriptor
            host.plugin = omf
            host.startPlugin(omf)

            args.firstOrNull { !it.startsWith("-") }?.let { path ->
                val file = File(path).absoluteFile
                require(file.isFile) { "No project file $file" }
                Application.getInstance().projectsManager.loadProject(
                    ProjectDescriptorsFactory.createProjectDescriptor(file.toURI()), true,
                )
            }

            Application.getInstance().fireStarted()

            if (!GraphicsEnvironment.isHeadless()) {
                SwingUtilities.invokeAndWait { host.window = StandInMainWindow(host).also { it.isVisible = true } }
            }
            return host
        }

        /** The descriptor from the root element `<plugin id name version class>` of [file]. */
        private fun readPluginXml(file: File): PluginDescriptor {
            require(file.isFile) { "No plugin.xml at ${file.absolutePath} (set -Dstandin.pluginXml=<file>)" }
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
            require(root.tagName == "plugin") { "${file.name}: root element is <${root.tagName}>, not <plugin>" }
            val className = root.getAttribute("class")
            require(className.isNotEmpty()) { "${file.name}: <plugin> has no class attribute" }
            return PluginDescriptor(root.getAttribute("id"), root.getAttribute("name"), root.getAttribute("version"), className)
        }
    }
}
