/*
 * Plain stand-in of the host tool's diagram type: the type name of a diagram, e.g.
 * "SysML Internal Block Diagram".
 */
package com.nomagic.magicdraw.uml

/** The type of a diagram, named by [type]. */
class DiagramType(
    /** The type name, e.g. "SysML State Machine Diagram". */
    val type: String,
) {
    override fun equals(other: Any?): Boolean = other is DiagramType && other.type == type

    override fun hashCode(): Int = type.hashCode()

    override fun toString(): String = type
}
