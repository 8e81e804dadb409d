/*
 * Extension helpers for Typesafe Config that render a config as pretty JSON, one-line JSON, HOCON
 * or sorted flat properties, write value comments as hash lines, and stamp one origin onto a whole
 * value tree via withOriginRecursive.
 */
@file:JvmName("ConfigUtilities")

package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import hydraulic.kotlin.utils.text.joinToLines

val Config.json: String get() = this.root().render(ConfigRenderOptions.concise().setFormatted(true))

val Config.jsonOneLine: String get() = this.root().render(ConfigRenderOptions.concise())

/**
 * Substitutions that cannot be resolved yet stay in place instead of making resolve throw.
 */
val Config.partiallyResolved: Config
    get() = this.resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))

/**
 * Default render options keep user comments, so only origin comments are dropped and the output
 * uses HOCON syntax rather than JSON.
 */
val Config.hocon: String get() = this.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false))

fun Config.renderToFlatProperties(): String {
    // entrySet lists only leaf paths, so {a:{b:1}} gives the single line "a.b = 1", and sorting
    // keeps the output order stable.
    return this.entrySet().map { it.key + " = " + it.value.render(ConfigRenderOptions.concise()) }.sorted().joinToLines()
}

fun ConfigValue.commentsTo(sb: StringBuilder) {
    this.origin().comments().forEach { comment ->
        sb.append("#")
        // A blank comment still emits a lone "#" line.
        if (comment.isNotBlank()) {
            sb.append(" ").append(comment.trim())
        }
        sb.append('\n')
    }
}

fun Config.withValue(path: String, value: Any): Config {
    return this.withValue(path, ConfigValueFactory.fromAnyRef(value))
}

fun Config.withOrigin(origin: ConfigOrigin): Config {
    // The root object is rebuilt as an object, so it can be turned back into a Config.
    return (root().withOriginRecursive(origin) as ConfigObject).toConfig()
}

// Rebuilds lists and objects so that every nested value carries the given origin.
fun ConfigValue.withOriginRecursive(origin: ConfigOrigin): ConfigValue {
    return when (this) {
        is ConfigList -> ConfigValueFactory.fromIterable(this.map { it.withOriginRecursive(origin) }).withOrigin(origin)
        is ConfigObject -> ConfigValueFactory.fromMap(this.mapValues { it.value.withOriginRecursive(origin) }).withOrigin(origin)
        else -> this.withOrigin(origin)
    }
}
