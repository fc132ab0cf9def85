/*
 * Plain stand-in of the host tool's API (not the host itself): profiles, their stereotypes,
 * profile applications and images.
 */
package com.nomagic.uml2.ext.magicdraw.mdprofiles

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.RecordedList
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Relationship
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.recorded

/** A profile: a package of stereotypes. */
open class Profile : Package() {
    /** The profile's URI. */
    var uri: String by recorded("")

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        if (uri.isNotEmpty()) out("uri", uri)
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "uri") uri = value else super.loadAttribute(key, value, ref)
    }
}

/** The application of a profile to the package that owns it. */
open class ProfileApplication : Relationship() {
    /** The applied profile. */
    var appliedProfile: Profile? by recorded(null)

    override val relatedElement: Collection<Element>
        get() = listOfNotNull(owner, appliedProfile)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        appliedProfile?.let { out("appliedProfile", it.getID()) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        if (key == "appliedProfile") appliedProfile = ref(value) as? Profile else super.loadAttribute(key, value, ref)
    }
}

/** A stereotype: a class whose owned attributes are its tags, extending some metaclasses. */
open class Stereotype : Class() {
    /** The stereotype's icons (a mutable, recorded list). */
    val icon: MutableList<Image> = RecordedList(this)

    /** The metaclasses (stand-in element classes) the stereotype extends. */
    internal val baseClasses: MutableList<java.lang.Class<*>> = RecordedList(this)

    /** True when the stereotype has at least one icon. */
    fun hasIcon(): Boolean = icon.isNotEmpty()

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        if (icon.isNotEmpty()) out("icon", icon.joinToString(",") { it.getID() })
        if (baseClasses.isNotEmpty()) out("baseClasses", baseClasses.joinToString(",") { it.name })
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        when (key) {
            "icon" -> value.split(',').mapNotNull { ref(it) as? Image }.forEach { icon.add(it) }
            "baseClasses" -> value.split(',').forEach { baseClasses.add(java.lang.Class.forName(it)) }
            else -> super.loadAttribute(key, value, ref)
        }
    }
}

/** An image: its content (Base64 text), where it came from and its format. */
open class Image : Element() {
    /** Base64 text of the image bytes. */
    var content: String? by recorded(null)

    /** Where the image was read from. */
    var location: String? by recorded(null)

    /** The image format, e.g. "png". */
    var format: String? by recorded(null)

    override fun saveAttributes(out: (String, String) -> Unit) {
        super.saveAttributes(out)
        content?.let { out("content", it) }
        location?.let { out("location", it) }
        format?.let { out("format", it) }
    }

    override fun loadAttribute(key: String, value: String, ref: (String) -> Element?) {
        when (key) {
            "content" -> content = value
            "location" -> location = value
            "format" -> format = value
            else -> super.loadAttribute(key, value, ref)
        }
    }
}
