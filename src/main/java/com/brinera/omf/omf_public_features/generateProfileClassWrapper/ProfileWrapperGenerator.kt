/*
 * Turns a UML profile, read through the MagicDraw model API, into the Java source text of a
 * profile wrapper class. `generate` gets the profile's stereotypes through `stereotypes`, turns
 * each one into a `StereotypeSpec` with `describe`, and then writes the outer class into a single
 * `StringBuilder`: the header, fields, factory methods, constructor and accessors, then one nested
 * class per stereotype through `appendStereotype`, then the collection overrides. `describe`
 * builds its tag list from `ownedAndInheritedAttributes` and `tag`. `pascal` and `escape` shape
 * every generated identifier and string literal. No state is kept between calls; the builder is
 * passed in explicitly.
 */
package com.brinera.omf.omf_public_features.generateProfileClassWrapper

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

/**
 * Generates, from a MagicDraw/Cameo [Profile], the Java source of a profile
 * wrapper class extending `com.nomagic.profiles.ProfileImplementation`, with
 * one nested `*Stereotype` wrapper per stereotype (tag accessors + `is(Element)`).
 *
 * URIs, tag names and types are read from the profile model.
 */
object ProfileWrapperGenerator {

    /**
     * Base metaclass names equal to this are dropped in `describe`, so a stereotype that extends
     * only Element gets no `instanceof` test in its generated `is` methods.
     */
    private const val ELEMENT_FQN =
        "com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element"

    /** Default class name for [profile]: its name in PascalCase, "Profile"-suffixed. */
    fun className(profile: Profile): String {
        // A missing name falls back to "Profile". For example, "my profile" becomes "MyProfile"
        // and is kept as is, while "sysml" becomes "Sysml" and then "SysmlProfile".
        val base = pascal(profile.name ?: "Profile")
        return if (base.endsWith("Profile")) base else base + "Profile"
    }

    /** All stereotypes owned by [profile], sorted by name (stable output). */
    fun stereotypes(profile: Profile): List<Stereotype> =
        profile.ownedMember
            .filterIsInstance<Stereotype>()
            .sortedBy { it.name.orEmpty() }

    /** Returns the generated java source, declaring package [packageName]. */
    fun generate(
        profile: Profile,
        packageName: String,
        className: String = className(profile)
    ): String {
        // Described once, in name order, and reused by every loop below, so the fields,
        // constructor assignments, accessors and nested classes all appear in the same stereotype
        // order.
        val stereotypeSpecs = stereotypes(profile).map { describe(it) }
        val out = StringBuilder()

        out.append("package ").append(packageName).append(";\n")
        val baseImports = listOf(
            "com.nomagic.annotation.OpenApiAll",
            "com.nomagic.magicdraw.uml.BaseElement",
            "com.nomagic.magicdraw.uml2.Profiles",
            "com.nomagic.profiles.ProfileCache",
            "com.nomagic.profiles.ProfileImplementation",
            "com.nomagic.profiles.ProfilesBridge",
            "com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package",
            "com.nomagic.uml2.ext.magicdraw.classes.mdkernel.*",
            "com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile",
            "com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype",
            "com.nomagic.uml2.project.ElementProject",
            "javax.annotation.CheckForNull",
            "java.util.ArrayList",
            "java.util.Collection",
            "java.util.Collections",
            "java.util.HashSet"
        )
        // `java.util.List` is imported only when some tag is multi-valued, because only
        // multi-valued tags produce `List<?>` in the generated signatures.
        val imports = baseImports +
            if (stereotypeSpecs.any { s -> s.tags.any { it.multi } }) listOf("java.util.List") else emptyList()
        for (i in imports) out.append("import ").append(i).append(";\n")

        out.append("\n@SuppressWarnings(\"WeakerAccess, unused\")\n")
        out.append("public class ").append(className).append(" extends ProfileImplementation\n{\n")
        // The value is escaped so that a quote or backslash in the URI cannot end the Java string
        // literal early; the double space after "=" is emitted verbatim.
        out.append("    public static final String PROFILE_URI =  \"")
            .append(escape(profile.uri.orEmpty())).append("\";\n\n")
        out.append("    public static final String PROFILE_NAME =  \"")
            .append(escape(profile.name.orEmpty())).append("\";\n\n")

        // One final field per stereotype, named after its accessor, for example
        // `myStereoStereotype`.
        stereotypeSpecs.forEach { s ->
            out.append("    private final ").append(s.className).append(' ').append(s.accessor)
                .append("Stereotype;\n")
        }

        // `getInstance` and `getInstanceByProject` ask `ProfilesBridge` for a cached instance and
        // create one when it is missing. The constructor is opened here but not closed, so the
        // next loop writes its field assignments inside the constructor body.
        out.append(
            """
    public static $className getInstance(BaseElement baseElement)
    {
        $className profile = ProfilesBridge.getProfile($className.class, baseElement);
        if (profile == null)
        {
            return ProfilesBridge.createProfile($className.class, baseElement, $className::new, PROFILE_NAME, PROFILE_URI);
        }
        return profile;
    }
    public static $className getInstanceByProject(ElementProject project)
    {
        $className profile = ProfilesBridge.getProfile($className.class, project);
        if (profile == null)
        {
            return ProfilesBridge.createProfile($className.class, project, $className::new, PROFILE_NAME, PROFILE_URI);
        }
        return profile;
    }
    public  $className(ProfileCache cache)
    {
        super(cache);
"""
        )
        // These must be written before the constructor's closing brace; each wrapper receives the outer
        // instance as `this`.
        stereotypeSpecs.forEach { s ->
            out.append("        ").append(s.accessor).append("Stereotype = new ")
                .append(s.className).append("(this);\n")
        }
        out.append("\n    }\n")

        // Public accessor per stereotype; the generated static `isInstance` methods reach their
        // wrapper through this accessor.
        stereotypeSpecs.forEach { s ->
            out.append("    public ").append(s.className).append(' ').append(s.accessor)
                .append("()\n    {\n        return ").append(s.accessor).append("Stereotype;\n    }\n")
        }
        out.append("\n")

        // The outer class name is passed in because each nested wrapper's constructor, its `_p`
        // field and `isInstance` all refer to it.
        stereotypeSpecs.forEach { s -> appendStereotype(out, className, s) }

        // overrides of ProfileImplementation listing the wrappers and stereotypes
        out.append(
            """
    @Override
    protected Collection<ProfileElementWrapper> generatedGetAllElementWrappers()
    {
"""
        )
        // Lists every stereotype wrapper field, in the same order as the fields.
        out.append("        Collection<ProfileElementWrapper> wrappers = new ArrayList<>();\n")
        stereotypeSpecs.forEach { s ->
            out.append("        wrappers.add(").append(s.accessor).append("Stereotype);\n")
        }
        out.append("        return wrappers;\n    }\n\n\n")

        out.append(
            """    @Override
    protected Collection<Stereotype> generatedGetAllStereotypes()
    {
"""
        )
        // When `getProfile()` is null the generated method returns an empty list; otherwise it
        // collects each wrapper's stereotype into a set.
        out.append(
            """        if (getProfile() != null)
        {
            final Collection<Stereotype> stereotypes = new HashSet<>();

"""
        )
        stereotypeSpecs.forEach { s ->
            out.append("            stereotypes.add(").append(s.accessor)
                .append("Stereotype.getStereotype());\n")
        }
        // Closes the `if` block, the method and the outer class, which has stayed open since its header.
        out.append(
            """
            return stereotypes;
        }

        return Collections.emptyList();
    }


}
"""
        )
        return out.toString()
    }

    /**
     * Writes one nested static wrapper class. `profileClass` must be the same name used for the
     * outer class, because the constructor, `_p` and `isInstance` all use that type.
     */
    private fun appendStereotype(out: StringBuilder, profileClass: String, s: StereotypeSpec) {
        val n = s.className
        out.append("\n    public static class ").append(n).append(" extends StereotypeWrapper\n    {\n\n\n")
        out.append("        //stereotype ").append(s.stereotype.name).append(" and its tags\n")
        out.append("        public static final String STEREOTYPE_NAME =  \"")
            .append(escape(s.stereotype.name.orEmpty())).append("\";\n\n")

        s.tags.forEach { t ->
            if (t.doc != null) {
                out.append(
                    """        /**
         * ${t.doc.replace("*/", "* /")}
         */"""
                )
            }
            out.append("        public static final String ").append(t.constant)
                .append(" =  \"").append(escape(t.name)).append("\";\n\n")
        }
        out.append("        private final ").append(profileClass).append(" _p;\n")
        // One lazily filled `Property` cache per tag. It stays null until its getter first runs,
        // and `clear()` resets it.
        s.tags.forEach { t ->
            out.append(
                """        @CheckForNull
        private Property ${t.id};
"""
            )
        }

        out.append(
            """        protected  $n($profileClass profile)
        {
            super(profile);
            _p = profile;
        }
"""
        )
        out.append(
            """        @Override
        @SuppressWarnings("ConstantConditions")
        public Stereotype getStereotype()
        {
            return getElementByName(STEREOTYPE_NAME);
        }
"""
        )

        // Capitalises the first letter of the id. For example, "maxValue" gives
        // `getMaxValueProperty`, `setMaxValue` and `clearMaxValue`.
        s.tags.forEach { t ->
            val cap = if (t.id.isNotEmpty()) t.id[0].uppercase() + t.id.substring(1) else t.id
            out.append(
                """        @CheckForNull
        public Property get${cap}Property()
        {
            if (${t.id} == null)
            {
"""
            )
            // The property is looked up by its constant name only on first use and then cached
            // until `clear()`.
            out.append("                ").append(t.id)
                .append(" = getTagByName(getStereotype(), ").append(t.constant).append(");\n")
            out.append(
                """            }
            return ${t.id};
        }

"""
            )

            // Multi-valued tags accept any list; single-valued tags accept the mapped Java type.
            val setType = if (t.multi) "@CheckForNull List<?>" else "@CheckForNull ${t.javaType}"
            out.append("        public void set").append(cap)
                .append("(Element element, ").append(setType).append(" value)\n        {\n")
            out.append("            Profiles.setValue(element, getStereotype(), get").append(cap)
                .append("Property(), value);\n        }\n")
            out.append("        public void clear").append(cap)
                .append("(Element element)\n        {\n            Profiles.clearValue(element, get")
                .append(cap).append("Property());\n        }\n\n")

            // Multi-valued tags return all values. Single-valued tags read only the first value
            // and pass it through the converter when there is one.
            if (t.multi) {
                out.append("        public List<?> get").append(cap)
                    .append("(Element element)\n        {\n            return Profiles.getValue(element, get")
                    .append(cap).append("Property());\n        }\n\n")
            } else {
                // Boolean tags get an `is` prefix. For example, a boolean tag "enabled" gives
                // `isEnabled(element)` returning `toBoolean(Profiles.getFirstValue(element,
                // getEnabledProperty()))`. An Object-typed tag has no converter and returns the
                // raw read.
                val getter = if (t.javaType == "Boolean") "is$cap" else "get$cap"
                val read = "Profiles.getFirstValue(element, get${cap}Property())"
                out.append("        @CheckForNull\n        public ").append(t.javaType)
                    .append(' ').append(getter).append("(Element element)\n        {\n")
                val expr = t.converter?.let { "$it($read)" } ?: read
                out.append("            return ").append(expr).append(";\n        }\n\n")
            }
        }

        // Emitted only when there are tags; it nulls every cached `Property` so that the next
        // getter looks it up again.
        if (s.tags.isNotEmpty()) {
            out.append("        @Override\n        protected void clear()\n        {\n            super.clear();\n")
            s.tags.forEach { out.append("            ").append(it.id).append(" = null;\n") }
            out.append("        }\n")
        }

        // With metaclasses [A, B] this yields "(element instanceof A || element instanceof B) &&
        // _p.isTypeOf(...)". A single metaclass is written without parentheses.
        val check = s.metaclasses.joinToString(" ||\n                    ") {
            "element instanceof $it"
        }
        out.append("        @Override\n        public boolean is(@CheckForNull Element element)\n        {\n")
        // With no metaclass test an explicit null check is needed, because otherwise the
        // `instanceof` test is what excludes null.
        if (s.metaclasses.isEmpty()) {
            out.append(
                """            return element != null &&
                    _p.isTypeOf(element, getStereotype());
        }

"""
            )
        } else {
            out.append("            return ").append(
                if (s.metaclasses.size > 1) "($check)" else check
            ).append(" &&\n                    _p.isTypeOf(element, getStereotype());\n        }\n\n")
        }

        // The static variant finds the outer profile with `getInstance(element)`; the condition
        // ensures the element is non-null before that call.
        out.append("        public static boolean isInstance(@CheckForNull Element element)\n        {\n")
        val cond = if (s.metaclasses.isEmpty()) "element != null"
        else s.metaclasses.joinToString(" || ") { "element instanceof $it" }
        out.append("            if(").append(cond).append(")\n            {\n")
        out.append("                ").append(profileClass)
            .append(" instance = getInstance(element);\n")
        out.append("                return instance.isTypeOf(element, instance.")
            .append(s.accessor).append("().getStereotype());\n            }\n            return false;\n        }\n\n    }\n")
    }

    // --- discovery -----------------------------------------------------------

    private fun describe(stereotype: Stereotype): StereotypeSpec {
        // Any exception from the helper yields no metaclasses, so the generated `is` falls back to
        // a null check. `distinct` removes repeated names.
        val metaclasses: List<String> = runCatching {
            StereotypesHelper.getBaseClassesAsClasses(stereotype)
        }.getOrDefault(emptyList()).map { it.name }.filter { it != ELEMENT_FQN }.distinct()

        // Unnamed attributes and "base_" attributes are skipped. `distinctBy` keeps the first
        // attribute of each name, and since the stereotype's own attributes are collected before
        // its generals' attributes, an own attribute wins over an inherited one with the same
        // name.
        val attributes: List<Property> = ownedAndInheritedAttributes(stereotype)
            .filter { it.name != null && !it.name.startsWith("base_") }
            .distinctBy { it.name }
        val tags = attributes.map { tag(it) }

        val base = pascal(stereotype.name ?: "Stereotype")
        val className = "${base}Stereotype"
        // Lower-cases the first letter, so "MyStereo" gives the accessor "myStereo" and the field
        // "myStereoStereotype".
        val accessor = if (base.isEmpty()) base else base[0].lowercase() + base.substring(1)
        return StereotypeSpec(stereotype, className, accessor, metaclasses, tags)
    }

    private fun ownedAndInheritedAttributes(stereotype: Stereotype): List<Property> {
        val out = ArrayList<Property>()
        val seen = HashSet<Any>()
        // Depth-first walk over generalisations. The `seen` set stops the walk from revisiting
        // shared or cyclic parents, and only `Class` classifiers contribute attributes.
        fun visit(c: Classifier) {
            if (!seen.add(c)) return
            if (c is Class) out += c.ownedAttribute
            c.general.forEach(::visit)
        }
        visit(stereotype)
        return out
    }

    private fun tag(property: Property): Tag {
        val name = property.name
        // Matched on the type name, ignoring case; for example, "UnlimitedNatural" maps to Integer
        // with `toInteger`. An untyped or unknown tag becomes Object with no converter.
        val (javaType, converter) = when (property.type?.name?.lowercase()) {
            "string" -> "String" to "toString"
            "real" -> "Double" to "toDouble"
            "boolean" -> "Boolean" to "toBoolean"
            "integer", "unlimitednatural" -> "Integer" to "toInteger"
            else -> "Object" to null
        }
        // Only the first owned comment is used. A blank body gives no doc; otherwise the body is
        // trimmed and its newlines become spaces.
        val doc = property.ownedComment.firstOrNull()?.body
            ?.takeIf { it.isNotBlank() }?.trim()?.replace("\n", " ")
        val p = pascal(name)
        val id = if (p.isEmpty()) p else p[0].lowercase() + p.substring(1)
        // Drops every character except letters, digits and underscores, then upper-cases the rest;
        // for example, "max-Value 2" becomes "MAXVALUE2".
        val constant = name.filter { it.isLetterOrDigit() || it == '_' }.uppercase()
        // Any upper bound other than 0 or 1, such as 5, makes the tag multi-valued.
        val multi = property.upper != 1 && property.upper != 0
        return Tag(property, name, id, constant, javaType, converter, multi, doc)
    }

    /** PascalCase identifier from an arbitrary name. */
    private fun pascal(name: String): String {
        // Splits on runs of characters other than letters, digits and underscores. For example,
        // "my-tag name" gives "MyTagName", "a_b c" gives "A_bC", "2nd" gives "_2nd", and "--"
        // gives "Unnamed".
        val parts = name.split(Regex("[^A-Za-z0-9_]+")).filter { it.isNotEmpty() }
        var result = parts.joinToString("") { word ->
            if (word.isEmpty()) word else word[0].uppercase() + word.substring(1)
        }
        if (result.firstOrNull()?.isDigit() == true) result = "_" + result
        return result.ifEmpty { "Unnamed" }
    }

    /**
     * Backslashes are doubled first, so the backslashes added in front of quotes are not doubled
     * again.
     */
    private fun escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Per-stereotype names and data worked out once by `describe` and read by both `generate` and
     * `appendStereotype`.
     */
    private class StereotypeSpec(
        val stereotype: Stereotype,
        val className: String,
        val accessor: String,
        val metaclasses: List<String>,
        val tags: List<Tag>
    )

    /**
     * Per-tag identifiers, Java type, optional converter name, multiplicity and optional doc, as
     * produced by `tag`.
     */
    private class Tag(
        val property: Property,
        val name: String,
        val id: String,
        val constant: String,
        val javaType: String,
        val converter: String?,
        val multi: Boolean,
        val doc: String?
    )
}
