/*
 * Plain stand-in of the host tool's profile API (not the host itself): the marker annotation that
 * generated profile wrappers import.
 */
package com.nomagic.annotation

/** Marks a class whose members all belong to the host's open API (a marker only). */
annotation class OpenApiAll
