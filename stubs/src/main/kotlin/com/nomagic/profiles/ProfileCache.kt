/*
 * Plain stand-in of the host tool's profile API (not the host itself): finds and keeps the profile
 * a profile wrapper stands for, by URI or name, in one project.
 */
package com.nomagic.profiles

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile

/** The profile named [name] (or with URI [uri]) of [project], looked up when first needed. */
class ProfileCache internal constructor(
    internal val project: Project,
    private val name: String,
    private val uri: String
) {
    private var profile: Profile? = null

    /**
     * The profile whose URI is [uri] (when not empty), else the first named [name]; null when the
     * project has none. Kept until it is removed from the model, then looked up again.
     */
    internal fun getProfile(): Profile? {
        profile?.takeIf { !it.isInvalid }?.let { return it }
        val profiles = StereotypesHelper.getAllProfiles(project)
        profile = profiles.firstOrNull { uri.isNotEmpty() && it.uri == uri } ?: profiles.firstOrNull { it.name == name }
        return profile
    }
}
