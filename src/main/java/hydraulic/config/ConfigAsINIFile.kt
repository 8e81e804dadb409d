/*
 * Produces an INI file name and text from a config block. When the block already supplies content,
 * that text is used unchanged. Otherwise render builds the text from the top-level keys that start
 * with an upper-case letter. Every failure goes through err, which adds errorSuggestion to the
 * message.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigValueType
import hydraulic.utils.error.UserError

class ConfigAsINIFile(config: Config, requiredSections: List<String>?, private val errorSuggestion: String?, yesNoBooleans: Boolean, suggestedFileName: String?) {

    private val _fileName: String? by config.opt<String?>(true)
    private val _content: String? by config.opt<String?>(true)

    /**
     * err throws, so fileName is never null once construction succeeds.
     */
    val fileName: String = _fileName ?: suggestedFileName ?: err("You must specify a file-name key for an INI block")
    /**
     * render runs only when no content is supplied.
     */
    val content: String = _content ?: render(config, requiredSections ?: listOf(), yesNoBooleans)

    private fun render(config: Config, requiredSections: List<String>, booleanWords: Boolean): String {
        val sections = LinkedHashMap<String, String>()
        for (section in config.root().keys) {
            // Only keys starting with an upper-case letter are INI sections.
            if (!section[0].isUpperCase()) continue
            val o = config.getObject(section)
            // Keys within a section are sorted, and a list expands to one line per element. For
            // example, Exec = [a, b] gives "Exec=a" and "Exec=b". Null elements are dropped.
            val body = o.keys.sorted().flatMap { key ->
                val v = o.getValue(key)
                (if (v.valueType() == ConfigValueType.LIST) (v as ConfigList).map { it.unwrapped() } else listOf(v.unwrapped())).mapNotNull {
                    it?.let { value ->
                        buildString {
                            v.commentsTo(this)
                            append(key)
                            append("=")
                            // When yesNoBooleans is set, true becomes "yes". Strings are trimmed,
                            // and nested objects or lists are rejected.
                            append(when (value) {
                                is Boolean -> if (booleanWords) (if (value) "yes" else "no") else value.toString()
                                is String -> value.trim()
                                is Number -> value.toString()
                                else -> throw UserError("INI file values can only be booleans, strings or numbers, but $section.$key was ${value.javaClass.name}")
                            })
                        }
                    }
                }
            }.joinToString("\n")
            sections[section] = buildString {
                config.root().get(section)!!.commentsTo(this)
                appendLine("[$section]")
                appendLine(body)
            }
        }
        // This check must run first so that the !! lookups below cannot fail.
        requiredSections.forEach { if (sections[it] == null) err("The INI file must have a [$it] section.") }
        val otherSections = sections.keys - requiredSections.toSet()
        // Required sections come first in the order given, followed by the rest in the config's
        // key order.
        val orderedSections = requiredSections.map { sections[it]!! } + otherSections.map { sections[it]!! }
        return orderedSections.joinToString("\n")
    }

    private fun err(msg: String): Nothing = throw UserError(msg + if (errorSuggestion != null) ("\n$errorSuggestion") else "")
}
