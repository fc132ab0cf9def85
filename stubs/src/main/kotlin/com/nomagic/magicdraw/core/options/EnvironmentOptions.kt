/*
 * Plain stand-in of the host tool's API (not the host itself): the environment options, made of
 * property groups, persisted as a properties file under the host's user home directory; listeners
 * hear when the options change.
 */
package com.nomagic.magicdraw.core.options

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.properties.Property
import com.nomagic.magicdraw.properties.StringProperty
import java.io.File
import java.util.Properties

/** The environment options of the host. */
class EnvironmentOptions internal constructor() {
    private val groups = LinkedHashMap<String, AbstractPropertyOptionsGroup>()
    private val listeners = ArrayList<EnvironmentChangeListener>()
    private var stored: Properties? = null

    /** Hears changes of the environment options. */
    fun interface EnvironmentChangeListener {
        /** Called after the options changed; [props] are the changed properties. */
        fun updateByEnvironmentProperties(props: List<Property>)
    }

    init {
        addGroup(GeneralOptionsGroup())
    }

    /** Adds [group] (its properties take their saved values). */
    @Synchronized
    fun addGroup(group: AbstractPropertyOptionsGroup) {
        groups[group.getID()] = group
        group.options = this
        group.getProperties().forEach { restore(group, it) }
    }

    /** The group with id [id], or null. */
    @Synchronized
    fun getGroup(id: String): AbstractPropertyOptionsGroup? = groups[id]

    /** Adds a change listener. */
    @Synchronized
    fun addEnvironmentChangeListener(listener: EnvironmentChangeListener) {
        listeners.add(listener)
    }

    /** Removes a change listener. */
    @Synchronized
    fun removeEnvironmentChangeListener(listener: EnvironmentChangeListener) {
        listeners.remove(listener)
    }

    /**
     * What the Options dialog's OK does: sets the values of group [groupId]'s properties by id,
     * saves the options and notifies the listeners with the changed properties.
     */
    fun applyChanges(groupId: String, values: Map<String, Any?>) {
        val group = getGroup(groupId) ?: throw IllegalArgumentException("No options group $groupId")
        val changed = values.mapNotNull { (id, value) ->
            group.getProperty(id)?.takeIf { it.value != value }?.also { it.value = value }
        }
        save()
        fireChanged(changed)
    }

    /** Notifies the listeners that [changed] properties changed. */
    private fun fireChanged(changed: List<Property>) {
        synchronized(this) { listeners.toList() }.forEach { it.updateByEnvironmentProperties(changed) }
    }

    /** Writes every group's values to the options file (keeping saved values of groups not loaded). */
    @Synchronized
    internal fun save() {
        val props = storedValues()
        groups.values.forEach { group ->
            group.getProperties().forEach { p ->
                val text = p.toStoredText()
                if (text == null) props.remove(key(group, p)) else props.setProperty(key(group, p), text)
            }
        }
        file().outputStream().use { props.store(it, "stand-in host environment options") }
    }

    /** Gives [property] of [group] its saved value, when there is one. */
    @Synchronized
    internal fun restore(group: AbstractPropertyOptionsGroup, property: Property) {
        val text = storedValues().getProperty(key(group, property)) ?: return
        runCatching { property.fromStoredText(text) }
    }

    private fun storedValues(): Properties = stored ?: Properties().also { props ->
        val f = file()
        if (f.isFile) f.inputStream().use { props.load(it) }
        stored = props
    }

    private fun key(group: AbstractPropertyOptionsGroup, property: Property) = group.getID() + "." + property.getID()

    private fun file() = File(Application.environment().getUserHomeDirectory(), "environment-options.properties")
}

/** A group of environment option properties (a page of the Options dialog). */
open class AbstractPropertyOptionsGroup(private val groupId: String, private val groupName: String) {
    private val properties = LinkedHashMap<String, Property>()

    /** The options this group was added to. */
    internal var options: EnvironmentOptions? = null

    /** The group's id. */
    open fun getID(): String = groupId

    /** The group's display name. */
    open fun getName(): String = groupName

    /** Adds [property]; it takes its saved value when the group is registered. */
    open fun addProperty(property: Property) {
        properties[property.getID()] = property
        options?.restore(this, property)
    }

    /** The property with id [id], or null. */
    open fun getProperty(id: String): Property? = properties[id]

    /** All properties, in the order added. */
    open fun getProperties(): List<Property> = properties.values.toList()
}

/** The "GENERAL" options group; it keeps the directory last used for project files. */
class GeneralOptionsGroup : AbstractPropertyOptionsGroup(ID, "General") {
    init {
        addProperty(StringProperty(RECENT_DIRECTORY, ""))
    }

    /** The directory last used for project files, or null. */
    var recentDirectory: String?
        get() = (getProperty(RECENT_DIRECTORY)?.value as? String)?.takeIf { it.isNotBlank() }
        set(value) {
            getProperty(RECENT_DIRECTORY)?.value = value ?: ""
        }

    companion object {
        /** The group's id. */
        const val ID = "GENERAL"

        /** Id of the recent directory property. */
        const val RECENT_DIRECTORY = "RECENT_DIRECTORY"
    }
}
