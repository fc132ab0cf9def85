/*
 * Plain stand-in of the host tool's API (not the host itself): the common base of every model
 * element the host knows, UML elements and SysML v2 elements alike.
 */
package com.nomagic.magicdraw.uml

/** Anything the host can find by id and show by a human-readable name. */
interface BaseElement {
    /** The element's project-unique id. */
    fun getID(): String

    /** Human-readable name: the human type followed by the element's name, e.g. "Block Engine". */
    fun getHumanName(): String

    /** Human-readable type: the applied stereotype's or the metaclass's name split into words. */
    fun getHumanType(): String

    /** Property form of [getID]. */
    val id: String get() = getID()
}
