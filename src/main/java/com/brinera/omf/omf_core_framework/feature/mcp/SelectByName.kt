/*
 * Turns a raw MCP argument map into a validated Request, then provides helpers for filtering and
 * ranking candidate elements. humanTypeMatches checks an element's humanized type against the
 * short type key. winnersByPathScore scores each candidate's ancestor-name chain with pathScore
 * and keeps every tied best index, leaving any remaining ambiguity to the caller. The object holds
 * no mutable state.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

import java.util.Locale

/**
 * Shared logic for MCP `selectByName`: argument parsing, type matching and
 * path scoring.
 */
object SelectByName {

    /** Accepted MCP `type` values (short aliases) and their humanized type names. */
    private val TYPE_TO_HUMAN: Map<String, String> = mapOf(
        "package" to "package",
        "block" to "block",
        "iface" to "interfaceblock",
        "usecase" to "usecase",
        "activity" to "activity",
        "state" to "state",
        "signal" to "signal",
        "stm" to "statemachine",
        "actor" to "actor",
    )

    /**
     * Humanized types that contain the expected name but are a different kind
     * of element (e.g. `interface` elements when searching by `block`) —
     * exclude them explicitly.
     */
    private val NOT_THE_SAME: Map<String, List<String>> = mapOf(
        "block" to listOf("interface", "constraint", "valuetype"),
        "state" to listOf("machine"),
        "activity" to listOf("diagram", "partition", "parameter"),
        "package" to listOf("diagram"),
    )

    data class Request(
        val name: String,
        val typeKey: String,
        val path: List<String>,
    )

    fun parseTypeKey(raw: String?): String? {
        // Trimming and lowercasing let input such as " STM " resolve to the key stm; null or any
        // unlisted value yields null.
        val n = raw?.trim()?.lowercase(Locale.ROOT) ?: return null
        return if (TYPE_TO_HUMAN.containsKey(n)) n else null
    }

    /** Validate MCP arguments; throws [IllegalArgumentException] on bad input. */
    fun parseRequest(arg: Map<*, *>): Request {
        val name = (arg["name"] as? String)
            ?: throw IllegalArgumentException("selectByName requires name")
        // A missing or unknown type fails here instead of silently matching nothing later.
        val typeKey = parseTypeKey(arg["type"] as? String)
            ?: throw IllegalArgumentException("selectByName requires a known type")
        val path = parsePath(arg)
        return Request(name = name.trim(), typeKey = typeKey, path = path)
    }

    fun parsePath(arg: Map<*, *>): List<String> {
        val explicit = arg["path"] as? List<*>
        // An explicit path list wins even if it cleans down to empty, in which case qualifiedName
        // is ignored; non-String entries are dropped.
        if (explicit != null) {
            return explicit.filterIsInstance<String>()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
        val qname = arg["qualifiedName"] as? String ?: return emptyList()
        // For example "Model::Sys:: ::Pump" becomes [Model, Sys, Pump].
        return qname.split("::")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * True when [humanType] matches the requested [typeKey]: exact match, or
     * containment of the expected name without any excluded substring.
     */
    fun humanTypeMatches(typeKey: String, humanType: String?): Boolean {
        val goal = TYPE_TO_HUMAN[typeKey] ?: return false
        val actual = normalizeHumanType(humanType)
        val forbidden = NOT_THE_SAME[typeKey].orEmpty()
        return when {
            actual == goal -> true
            // "Interface Block" normalizes to interfaceblock, which contains block but also
            // interface, so key block rejects it while key iface matches exactly.
            actual.contains(goal) -> forbidden.none { actual.contains(it) }
            else -> false
        }
    }

    fun normalizeHumanType(humanType: String?): String =
        humanType?.lowercase(Locale.ROOT)?.filter { it.isLetter() } ?: ""

    /**
     * Score a candidate by how well its name chain matches [path] (ordered
     * segments of the qualified name, or explicit `path`).
     */
    fun pathScore(nameChain: List<String>, path: List<String>): Int {
        if (path.isEmpty()) return 0
        var pathIdx = 0
        var score = 0
        for (name in nameChain) {
            // Matching is case-sensitive and never rewinds. Chain [A, X, B] against path [A, B]
            // scores 10 - 1 + 10 = 19. Against [A, C] it scores 10 - 1 - 1 - 1 unmatched = 7.
            if (pathIdx < path.size && name == path[pathIdx]) {
                score += 10
                pathIdx += 1
            } else {
                score -= 1 // extra / non-matching ancestor
            }
        }
        // Unmatched path segments (query deeper than candidate chain)
        score -= (path.size - pathIdx)
        return score
    }

    /**
     * Pick the indices of candidates with the highest [pathScore]. Empty path
     * → all indices.
     */
    fun winnersByPathScore(
        candidates: List<List<String>>,
        path: List<String>,
    ): List<Int> {
        if (candidates.isEmpty()) return emptyList()
        val scores = candidates.map { pathScore(it, path) }
        val best = scores.maxOrNull() ?: return emptyList()
        // More than one returned index means the path did not single out a candidate.
        return scores.indices.filter { scores[it] == best }
    }
}
