/*
 * Parses one JSON value from a string by recursive descent over a single shared cursor. parseValue
 * dispatches on the first non-whitespace character to the object, array, string, literal or number
 * reader. Those readers call back into parseValue for nested values and leave the cursor just past
 * what they consumed. Errors surface as IllegalArgumentException, and text after the first value
 * is not examined.
 */
package com.brinera.omf.omf_core_framework.feature.mcp

/**
 * Dependency-free JSON parser for the MCP dispatcher.
 *
 * Produces the classic Java representations: `Map<String, Any?>`, `List<Any?>`,
 * `String`, `Double`/`Long`/`Int`, `Boolean`, `null`. Lenient about whitespace.
 */
internal class JsonReader(private val text: String) {
    /**
     * Position of the next unread character. Every reader advances it and nothing resets it.
     */
    private var index = 0

    fun parseValue(): Any? {
        skip()
        // Empty or whitespace-only input fails here.
        require(index < text.length) { "Empty JSON" }
        // Any other start character goes to parseNumber. There, text that cannot be converted
        // throws NumberFormatException, a subclass of IllegalArgumentException.
        return when (text[index]) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> parseNumber()
        }
    }

    private fun parseObject(): Map<String, Any?> {
        expect('{')
        val result = LinkedHashMap<String, Any?>()
        skip()
        // An empty {} returns at once. A trailing comma before } fails, because parseString then
        // expects a quote.
        if (peek('}')) { index++; return result }
        while (index < text.length) {
            skip()
            val key = parseString()
            skip()
            expect(':')
            // For a duplicate key, the later value overwrites the earlier one, and the key keeps
            // its first position in the LinkedHashMap.
            result[key] = parseValue()
            skip()
            when {
                peek(',') -> index++
                peek('}') -> { index++; return result }
                else -> throw IllegalArgumentException("Malformed JSON object")
            }
        }
        throw IllegalArgumentException("Unclosed JSON object")
    }

    private fun parseArray(): List<Any?> {
        expect('[')
        val result = ArrayList<Any?>()
        skip()
        // An empty [] returns at once, before parseValue is ever called.
        if (peek(']')) { index++; return result }
        while (index < text.length) {
            result.add(parseValue())
            skip()
            when {
                peek(',') -> index++
                peek(']') -> { index++; return result }
                else -> throw IllegalArgumentException("Malformed JSON array")
            }
        }
        throw IllegalArgumentException("Unclosed JSON array")
    }

    private fun parseString(): String {
        expect('"')
        val sb = StringBuilder()
        while (index < text.length) {
            val c = text[index++]
            when (c) {
                '"' -> return sb.toString()
                '\\' -> {
                    // A backslash at the very end of the text exits the loop and reaches the
                    // unclosed-string error.
                    if (index >= text.length) break
                    val e = text[index++]
                    // \uXXXX gives the UTF-16 unit XXXX. Other unknown escapes keep just the
                    // character after the backslash.
                    sb.append(
                        when (e) {
                            '"', '\\', '/' -> e
                            'n' -> '\n'
                            't' -> '\t'
                            'r' -> '\r'
                            'b' -> '\b'
                            'f' -> '\u000C'
                            'u' -> text.substring(index, minOf(index + 4, text.length)).toInt(16).toChar().also { index += 4 }
                            else -> e
                        },
                    )
                }
                else -> sb.append(c)
            }
        }
        throw IllegalArgumentException("Unclosed JSON string")
    }

    private fun parseNumber(): Number {
        val start = index
        // The scan takes any run of digits, '.', 'e', 'E', '+' and '-', so the conversion below
        // decides whether the text is valid.
        if (peek('-')) index++
        while (index < text.length && (text[index].isDigit() || text[index] in ".eE+-")) index++
        val raw = text.substring(start, index)
        // Picks the narrowest type: "42" gives Int, "3000000000" gives Long, and "1.5" or "1e3"
        // gives Double.
        return raw.toIntOrNull() ?: raw.toLongOrNull() ?: raw.toDouble()
    }

    private fun literal(word: String, value: Any?): Any? {
        // Matches the whole word at the cursor, so "nul" fails. With "trueX", true is consumed and
        // X is left for the caller.
        require(text.startsWith(word, index)) { "Expected $word" }
        index += word.length
        return value
    }

    /**
     * Skips whitespace itself, so callers need not skip before calling it.
     */
    private fun expect(c: Char) {
        skip()
        require(index < text.length && text[index] == c) { "Expected '$c'" }
        index++
    }

    private fun peek(c: Char): Boolean = index < text.length && text[index] == c

    private fun skip() {
        while (index < text.length && text[index].isWhitespace()) index++
    }
}
