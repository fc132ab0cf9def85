/*
 * Plain stand-in of the host tool's API (not the host itself): typed, identified values used by
 * the environment options and by symbol properties.
 */
package com.nomagic.magicdraw.properties

import java.awt.Color

/** A value with an id. */
open class Property(private val propertyId: String, value: Any?) {
    /** The current value. */
    open var value: Any? = value

    /** The property's id. */
    fun getID(): String = propertyId

    /** Property form of [getID]. */
    val id: String
        get() = propertyId

    /** The value as stored in a text file (see [fromStoredText]). */
    open fun toStoredText(): String? = value?.toString()

    /** Sets the value from text written by [toStoredText]. */
    open fun fromStoredText(text: String) {
        value = text
    }

    override fun toString(): String = "$propertyId=$value"
}

/** A true/false property. */
open class BooleanProperty(id: String, value: Boolean) : Property(id, value) {
    override fun fromStoredText(text: String) {
        value = text.toBoolean()
    }
}

/** A text property. */
open class StringProperty(id: String, value: String) : Property(id, value)

/**
 * A property whose value is one of [choices]. The choices are not kept: the stand-in has no
 * Options dialog to offer them.
 */
open class ChoiceProperty(id: String, value: Any?, @Suppress("UNUSED_PARAMETER") choices: List<String>) : Property(id, value)

/** A color property. */
open class ColorProperty(id: String, value: Color) : Property(id, value) {
    override fun toStoredText(): String? = (value as? Color)?.rgb?.toString()

    override fun fromStoredText(text: String) {
        value = Color(text.toInt(), true)
    }
}

/** A set of properties, by id. */
open class PropertyManager {
    private val properties = LinkedHashMap<String, Property>()

    /** Adds [property], replacing one with the same id. */
    open fun addProperty(property: Property) {
        properties[property.getID()] = property
    }

    /** The property with id [id], or null. */
    open fun getProperty(id: String): Property? = properties[id]

    /** All properties, in the order added. */
    open fun getProperties(): List<Property> = properties.values.toList()
}
