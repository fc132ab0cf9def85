/*
 * Plain stand-in of the host tool's profile API (not the host itself): the base class of generated
 * profile wrappers, with the base of their per-stereotype wrappers. A wrapper reads its profile
 * through its ProfileCache; when the profile found changes, every element wrapper drops what it
 * had looked up.
 */
package com.nomagic.profiles

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

/** A profile wrapper: typed access to the stereotypes of the profile [cache] finds. */
abstract class ProfileImplementation protected constructor(internal val cache: ProfileCache) {
    private var seen: Profile? = null

    /** The wrapped profile, or null when the project has none; a new one clears the element wrappers. */
    fun getProfile(): Profile? {
        val profile = cache.getProfile()
        if (profile !== seen) {
            seen = profile
            generatedGetAllElementWrappers().forEach { it.reset() }
        }
        return profile
    }

    /** True when [stereotype], or one specialising it, is applied to [element]. */
    fun isTypeOf(element: Element, stereotype: Stereotype?): Boolean =
        StereotypesHelper.hasStereotypeOrDerived(element, stereotype)

    /** Every element wrapper of this profile (written by the generator). */
    protected abstract fun generatedGetAllElementWrappers(): Collection<ProfileElementWrapper>

    /** Every stereotype of this profile (written by the generator). */
    protected abstract fun generatedGetAllStereotypes(): Collection<Stereotype>

    /** Wraps one element of the profile; converts tag values to the Java types the accessors return. */
    abstract class ProfileElementWrapper protected constructor(internal val implementation: ProfileImplementation) {
        /** Drops what the wrapper looked up in the profile, so it is looked up again. */
        protected open fun clear() {}

        /** [clear] for the profile wrapper. */
        internal fun reset() = clear()

        /** [value] as a Boolean (a Boolean, or text "true"/"false"), else null. */
        protected fun toBoolean(value: Any?): Boolean? = value as? Boolean ?: value?.toString()?.toBooleanStrictOrNull()

        /** [value] as an Integer (a number, or its text), else null. */
        protected fun toInteger(value: Any?): Int? = (value as? Number)?.toInt() ?: value?.toString()?.toIntOrNull()

        /** [value] as a Double (a number, or its text), else null. */
        protected fun toDouble(value: Any?): Double? = (value as? Number)?.toDouble() ?: value?.toString()?.toDoubleOrNull()

        /** [value] as text, or null. */
        protected fun toString(value: Any?): String? = value?.toString()
    }

    /** Wraps one stereotype of the profile. */
    abstract class StereotypeWrapper protected constructor(profile: ProfileImplementation) :
        ProfileElementWrapper(profile) {
        private var stereotype: Stereotype? = null

        /** The wrapped stereotype, or null when the profile does not have it. */
        abstract fun getStereotype(): Stereotype?

        /** True when the stereotype, or one specialising it, is applied to [element]. */
        open fun `is`(element: Element?): Boolean = StereotypesHelper.hasStereotypeOrDerived(element, getStereotype())

        /** The stereotype named [name] in the profile (kept until [clear]), or null. */
        protected fun getElementByName(name: String): Stereotype? {
            stereotype?.takeIf { !it.isInvalid && it.name == name }?.let { return it }
            val profile = implementation.getProfile() ?: return null
            stereotype = StereotypesHelper.getStereotype(implementation.cache.project, name, profile)
            return stereotype
        }

        /** The tag (owned or inherited attribute) named [name] of [stereotype], or null. */
        protected fun getTagByName(stereotype: Stereotype?, name: String): Property? {
            val seen = HashSet<Classifier>()
            fun find(c: Classifier): Property? {
                if (!seen.add(c)) return null
                return (c as? Class)?.ownedAttribute?.firstOrNull { it.name == name } ?: c.general.firstNotNullOfOrNull(::find)
            }
            return stereotype?.let(::find)
        }

        override fun clear() {
            super.clear()
            stereotype = null
        }
    }
}
