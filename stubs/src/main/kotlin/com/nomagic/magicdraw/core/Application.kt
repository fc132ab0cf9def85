/*
 * Plain stand-in of the host tool's API (not the host itself): the application singleton. It
 * holds the projects manager, the environment options (persisted under the user home directory),
 * the recent files and the "started" listeners the launcher fires.
 */
package com.nomagic.magicdraw.core

import com.nomagic.magicdraw.actions.ActionsExecuter
import com.nomagic.magicdraw.core.options.EnvironmentOptions
import com.nomagic.magicdraw.core.project.ProjectsManager
import java.io.File

/** The running host application. */
class Application private constructor() {
    private val startupListeners = ArrayList<Runnable>()
    private var started = false

    /** Opens, saves, closes and lists projects. */
    val projectsManager: ProjectsManager = ProjectsManager()

    /** The environment options (the Options dialog's groups). */
    val environmentOptions: EnvironmentOptions = EnvironmentOptions()

    /** The recently opened or saved project files. */
    val recentFilesManager: RecentFilesManager = RecentFilesManager()

    /** The application's actions (the quick diagram layout). */
    val actionsManager: ApplicationActions = ApplicationActions()

    /** Writes the environment options to their file under the user home directory. */
    fun saveEnvironmentOptions() {
        environmentOptions.save()
    }

    /** Adds [listener], run once the host has started (at once when it already has). */
    fun addStartupListener(listener: Runnable) {
        val runNow = synchronized(startupListeners) {
            if (!started) startupListeners.add(listener)
            started
        }
        if (runNow) listener.run()
    }

    /** Reports that the host has started: runs the startup listeners (the launcher calls it once). */
    fun fireStarted() {
        val listeners = synchronized(startupListeners) {
            if (started) return
            started = true
            startupListeners.toList().also { startupListeners.clear() }
        }
        listeners.forEach { it.run() }
    }

    companion object {
        private val theApplication by lazy { Application() }
        private val env = Environment()

        /** The application. */
        @JvmStatic
        fun getInstance(): Application = theApplication

        /** The host environment (user home directory). */
        @JvmStatic
        fun environment(): Environment = env
    }
}

/** The host's environment. */
class Environment internal constructor() {
    /**
     * The host's user home directory: the system property `standin.home` when set, else
     * `<user.home>/.standin-host`; created when missing.
     */
    fun getUserHomeDirectory(): String {
        val dir = System.getProperty("standin.home")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(System.getProperty("user.home"), ".standin-host")
        dir.mkdirs()
        return dir.absolutePath
    }
}

/** The application's actions (`Application.getInstance().actionsManager`). */
class ApplicationActions internal constructor() {
    /** Runs application actions. */
    val actionsExecuter: ApplicationActionsExecuter = ApplicationActionsExecuter()
}

/** Runs application actions on the active diagram. */
class ApplicationActionsExecuter internal constructor() {
    /**
     * Lays out the active diagram of the active project with its default layouter: every symbol
     * when [all] (the selection is cleared for the layout and restored), else the selected ones.
     */
    fun layout(all: Boolean) {
        val diagram = Application.getInstance().projectsManager.activeProject?.getActiveDiagram() ?: return
        val previous = ArrayList(diagram.selected)
        if (all) diagram.setSelected(emptyList())
        try {
            ActionsExecuter.runLayoutTask(diagram.defaultDiagramLayouter, diagram)
        } finally {
            if (all) diagram.setSelected(previous)
        }
    }
}
