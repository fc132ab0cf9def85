/*
 * Plain stand-in of the host tool's profile API (not the host itself): the project of model
 * elements, as generated profile wrappers name it. The stand-in's Project implements it.
 */
package com.nomagic.uml2.project

/** A project holding model elements (implemented by [com.nomagic.magicdraw.core.Project]). */
interface ElementProject
