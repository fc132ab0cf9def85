/*
 * Plain stand-in of the host tool's diagram type: the type name of a diagram, e.g.
 * "SysML Internal Block Diagram".
 */
package com.nomagic.magicdraw.uml

/** The type of a diagram, named by [getType]. */
class DiagramType(private val typeName: String) {
    /** The type name, e.g. "SysML State Machine Diagram". */
    fun getType(): String = typeName

    /** Property form of [getType]. */
    val type: String
        @JvmName("typeProperty") get() = typeName

    override fun equals(other: Any?): Boolean = other is DiagramType && other.typeName == typeName

    override fun hashCode(): Int = typeName.hashCode()

    override fun toString(): String = typeName
}
