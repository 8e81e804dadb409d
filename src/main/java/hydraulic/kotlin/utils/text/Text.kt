package hydraulic.kotlin.utils.text

enum class CasingStyle {
    /** Lower-case words joined by '-', as in "file-name". */
    KEBAB_CASE
}

/** Converts a camelCase identifier such as "fileName" to [style]. */
fun String.toCasingStyle(style: CasingStyle): String = when (style) {
    CasingStyle.KEBAB_CASE -> replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "-").lowercase()
}

/**
 * Expands shell-style braces: "a{1,2}.txt" gives a1.txt, a2.txt, and "{a,b{1,2}}" gives a, b1, b2.
 * Braces without a comma, and unbalanced ones, stay as they are.
 */
fun braceExpandToSequence(text: String): Sequence<String> {
    val open = text.indexOf('{')
    if (open < 0) return sequenceOf(text)
    var depth = 0
    val bounds = mutableListOf(open)
    for (i in open until text.length) {
        when (text[i]) {
            '{' -> depth++
            ',' -> if (depth == 1) bounds += i
            '}' -> if (--depth == 0) {
                if (bounds.size == 1) return braceExpandToSequence(text.substring(i + 1)).map { text.substring(0, i + 1) + it }
                val (prefix, suffix) = text.substring(0, open) to text.substring(i + 1)
                return (bounds + i).zipWithNext { a, b -> text.substring(a + 1, b) }.asSequence()
                    .flatMap { braceExpandToSequence(prefix + it + suffix) }
            }
        }
    }
    return sequenceOf(text)
}

fun String.braceExpand(): List<String> = braceExpandToSequence(this).toList()

/**
 * Splits at whitespace outside single or double quotes, removing the quotes. Each word comes with
 * whether any part of it was quoted.
 */
fun String.splitQuoted(): List<Pair<String, Boolean>> {
    val words = mutableListOf<Pair<String, Boolean>>()
    val word = StringBuilder()
    var quote: Char? = null
    var quoted = false
    for (c in this) {
        when {
            c == quote -> quote = null
            quote == null && (c == '"' || c == '\'') -> { quote = c; quoted = true }
            quote == null && c.isWhitespace() -> {
                if (word.isNotEmpty() || quoted) words += word.toString() to quoted
                word.clear()
                quoted = false
            }
            else -> word.append(c)
        }
    }
    if (word.isNotEmpty() || quoted) words += word.toString() to quoted
    return words
}

fun Iterable<String>.joinToLines(): String = joinToString("\n")
