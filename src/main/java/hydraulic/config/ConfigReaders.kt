/*
 * Reads values out of a Typesafe Config tree into whatever Java type a reflected `Type` asks for.
 * It also offers property delegates that read a key named after the Kotlin property. `read` checks
 * the path and hands off to `readAsJavaObject`, which matches scalar classes directly and sends
 * `List`, `Set` and `Map` types back through `readAsList` or `read` for their elements. Enums go
 * to `readAsEnum`, and any other class goes to a pluggable reader that by default calls a
 * one-argument constructor. Failures other than `ConfigException` are rewrapped with the value's
 * origin. File paths are resolved against the directory of the file the value came from, and
 * string lists are brace-expanded.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigMemorySize
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.braceExpandToSequence
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.time.Period
import java.time.temporal.TemporalAmount
import java.util.Locale

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns null when `c` has no usable constructor; callers turn that null into an
 * `IllegalArgumentException` naming the type.
 */
private val defaultConfigObjectReader: (ConfigObject, Class<*>) -> Any? = { configObject, c ->
    readWithSingleArgConstructor(configObject, c)
}

/**
 * For these element types `readAsList` takes its list branch even when the value is not a LIST, so
 * a single string is brace-expanded into several items rather than read as one.
 */
private val typesWithCustomValueHandling: Set<Class<out Any>> = setOf(
    String::class.java,
    Path::class.java,
    URI::class.java,
    ConfigValue::class.java
)

/**
 * The anonymous `TypeHolder` subclass supplies the full generic type, so the element types of
 * `List` and `Map` reach the reflective dispatch.
 */
inline fun <reified T> Config.read(path: String): T? = read(path, object : TypeHolder<T>() {}.type)

/**
 * Typesafe's `hasPath` is false both for absent keys and for keys set to null, so both cases give
 * null here instead of an exception from `getValue`.
 */
fun Config.getValueOrNull(path: String): ConfigValue? {
    if (!hasPath(path)) return null
    return getValue(path)
}

@Suppress("UNCHECKED_CAST")
fun <T> Config.read(
    keyPath: String,
    type: Type,
    reader: (ConfigObject, Class<*>) -> Any? = defaultConfigObjectReader
): T? {
    // An absent or null key yields null rather than an error; the `opt` delegates pass this
    // through, while the `req` delegates turn it into `ConfigException.Missing`.
    if (!hasPath(keyPath)) return null

    return try {
        readAsJavaObject(keyPath, type, reader) as T?
    } catch (e: ConfigException) {
        throw e
    } catch (e: Exception) {
        // Used when the cause has no message, for example "server.port failed validation
        // (NumberFormatException)".
        val bestPossibleMessage = e.message ?: "$keyPath failed validation (${e.javaClass.simpleName})"
        // Attaches the origin of the value at `keyPath`, so the user sees which file and line held
        // the bad value.
        throw ConfigException.BadValue(getValue(keyPath).origin(), keyPath, bestPossibleMessage, e)
    }
}

private fun Config.readAsEnum(
    path: String,
    enumClass: Class<out Enum<*>>,
    value: ConfigValue = getValue(path)
): Enum<*> {
    // Numbers, lists and objects are rejected; only a string can name a constant.
    if (value.valueType() != ConfigValueType.STRING) throw ConfigException.BadValue(
        value.origin(),
        path,
        "The value at $path must be a string"
    )

    // Upper-cases with `Locale.ROOT` and turns dashes into underscores, so "log-level" matches
    // `LOG_LEVEL`, and the result does not depend on the JVM's default locale.
    val enumValueName = (value.unwrapped() as String).uppercase(Locale.ROOT).replace('-', '_')
    try {
        return java.lang.Enum.valueOf(enumClass, enumValueName)
    } catch (e: IllegalArgumentException) {
        // The message shows the normalised name, which is what was actually looked up, next to
        // every valid constant name.
        throw ConfigException.BadValue(
            value.origin(),
            path,
            "The enum class ${enumClass.simpleName} has no constant of the name '$enumValueName' (should be one of ${enumClass.enumConstants.map { it.name }})"
        )
    }
}

private fun Config.readAsList(
    keyPath: String,
    type: Type,
    reader: (ConfigObject, Class<*>) -> Any?
): List<Any> {
    // Takes the first type argument as the element type and replaces a wildcard such as `? extends
    // Path` with its upper bound. A raw `List` makes the cast fail, and `read` then wraps that
    // failure.
    val listArgType = (type as ParameterizedType).actualTypeArguments[0]
        .let { if (it is WildcardType) it.upperBounds[0] else it }
    val value = getValue(keyPath)

    // A LIST value always takes this branch. A non-list value takes it only when the element type
    // is in `typesWithCustomValueHandling`; otherwise it falls through to the one-element path
    // below.
    return if (value.valueType() == ConfigValueType.LIST || listArgType in typesWithCustomValueHandling) {
        // Try out some custom types first
        when {
            listArgType == java.lang.Integer::class.java -> getIntList(keyPath)
            listArgType == java.lang.Long::class.java -> getLongList(keyPath)
            listArgType == java.lang.Double::class.java -> getDoubleList(keyPath)
            // Each string is brace-expanded, and a single string is accepted as well as a list of
            // strings.
            listArgType == String::class.java -> getBraceExpandedStringList(keyPath)
            // Relative entries are resolved against the directory of the file that defined the
            // list.
            listArgType == Path::class.java -> getFilePathList(keyPath)
            // Unlike the single-value case, which goes through `UserInput.url`, list entries are
            // parsed with the plain `URI` constructor.
            listArgType == URI::class.java -> getBraceExpandedStringList(keyPath).map { URI(it) }
            listArgType == java.lang.Boolean::class.java -> getBooleanList(keyPath)
            listArgType == Duration::class.java -> getDurationList(keyPath)
            listArgType == ConfigMemorySize::class.java -> getMemorySizeList(keyPath)
            listArgType == Config::class.java -> getConfigList(keyPath)
            listArgType == ConfigObject::class.java -> getObjectList(keyPath)
            listArgType == ConfigValue::class.java -> {
                // A single string expands into several string values, each given the original
                // value's origin so later errors still point at the source line.
                if (value.valueType() == ConfigValueType.STRING) {
                    ConfigValueFactory.fromIterable(getBraceExpandedStringList(keyPath))
                        .map { item -> item.withOrigin(value.origin()) }
                } else if (value.valueType() != ConfigValueType.LIST) {
                    // Any other non-list value, such as an object or a number, is returned as a
                    // one-element list unchanged.
                    listOf(value)
                } else {
                    getList(keyPath)
                }
            }
            else -> {
                // Otherwise do our best to read the objects into something
                // Element types not handled above must be a plain class: an enum or something the
                // reader can build from an object.
                if (listArgType !is Class<*>) throw IllegalArgumentException(
                    "List<$listArgType> is unsupported: must be Int, Long, String, Boolean, Double, Duration, ConfigMemorySize, Config, ConfigObject, Enum"
                )

                if (listArgType.isEnum) {
                    // Every element is checked with the list's own key path, so an error names the
                    // list key rather than an index.
                    getList(keyPath).map {
                        readAsEnum(keyPath, listArgType as Class<out Enum<*>>, it)
                    }
                } else {
                    // `getObjectList` throws if any element is not an object; a null from the
                    // reader means no suitable constructor was found.
                    getObjectList(keyPath).map {
                        reader(it, listArgType) ?: throw IllegalArgumentException("Could not convert config object to $listArgType")
                    }
                }
            }
        }
    } else {
        // Not a list: read the single value as a one-element list
        listOfNotNull(readAsJavaObject(keyPath, listArgType, reader))
    }
}

/**
 * Exact class matches are tested first, so a generic argument like `Int` arrives as
 * `java.lang.Integer` and hits the first branch.
 */
private fun Config.readAsJavaObject(
    keyPath: String,
    type: Type,
    reader: (ConfigObject, Class<*>) -> Any?
): Any? = when {
    type == java.lang.Integer::class.java -> getInt(keyPath)
    type == java.lang.Long::class.java -> getLong(keyPath)
    type == java.lang.Double::class.java -> getDouble(keyPath)
    // Indentation and surrounding whitespace are stripped first, so a value of only spaces counts
    // as blank and fails `UserError.verify`.
    type == String::class.java -> getString(keyPath).trimIndent().trim().also {
        UserError.verify(it.isNotBlank(), "Key $keyPath cannot be blank.")
    }
    type == java.lang.Boolean::class.java -> getBoolean(keyPath)
    type == Duration::class.java -> getDuration(keyPath)
    type == Period::class.java -> getPeriod(keyPath)
    type == TemporalAmount::class.java -> getTemporal(keyPath)
    // A relative path is resolved next to the file the value came from.
    type == Path::class.java -> getFilePathFromKey(keyPath)
    type == URI::class.java -> UserInput.url(getString(keyPath))
    type == ConfigMemorySize::class.java -> getMemorySize(keyPath)
    type == Config::class.java -> getConfig(keyPath)
    type == ConfigObject::class.java -> getObject(keyPath)
    type == ConfigValue::class.java -> getValue(keyPath)
    else -> {
        when {
            type is ParameterizedType -> {
                when (type.rawType) {
                    List::class.java -> readAsList(keyPath, type, reader)
                    // A `LinkedHashSet` keeps the order the elements had in the config and folds
                    // duplicates into one.
                    Set::class.java -> LinkedHashSet(
                        readAsList(
                            keyPath,
                            type,
                            reader
                        )
                    )
                    Map::class.java -> {
                        val keyType = type.actualTypeArguments[0]
                        val valueType = type.actualTypeArguments[1]
                            .let { if (it is WildcardType) it.upperBounds.single() else it }

                        // HOCON object keys are always strings, so any other key type is refused.
                        if (keyType != String::class.java) {
                            throw IllegalArgumentException(
                                "Only Map<String, T> is supported, found: ${type.typeName} "
                            )
                        }

                        // Each subkey is quoted, so a key such as "a.b" stays one path element
                        // instead of being split at the dot. Entries whose value is null make
                        // `read` return null and are dropped from the map.
                        getObject(keyPath).entries.mapNotNull { (subkey, _) ->
                            val elementKeyPath = "$keyPath.\"$subkey\""
                            val value = read<Any>(elementKeyPath, valueType, reader)
                            if (value != null) subkey to value else null
                        }.toMap()
                    }
                    else -> throw IllegalArgumentException(
                        "Non-convertible parametric type ${type.typeName}"
                    )
                }
            }
            // `ConfigList` has no branch above, so the error suggests the supported spelling.
            type == ConfigList::class.java -> throw IllegalArgumentException("Write List<Config> not ConfigList")
            else -> {
                if (type !is Class<*>) throw IllegalArgumentException("Non-convertible type ${type.typeName}")

                if (type.isEnum) {
                    readAsEnum(keyPath, type as Class<out Enum<*>>)
                } else {
                    // `getObject` throws when the value is a scalar or a list, before the reader
                    // is tried.
                    val configObject = getObject(keyPath)
                    reader(configObject, type)
                        ?: throw IllegalArgumentException(
                            "Could not read object as type ${type.typeName} - check it has a single-arg constructor (i.e. isn't an inner class)."
                        )
                }
            }
        }
    }
}

// Instantiates c through its only public constructor that takes a ConfigObject or a Config.
private fun readWithSingleArgConstructor(configObject: ConfigObject, c: Class<*>): Any? {
    // `singleOrNull` gives null when there is no match and also when there are several, so a class
    // with both a `Config` and a `ConfigObject` constructor is treated as unreadable.
    val constructor = c.constructors.singleOrNull {
        it.parameterCount == 1 && (it.parameterTypes[0] == ConfigObject::class.java || it.parameterTypes[0] == Config::class.java)
    } ?: return null

    // A `Config`-taking constructor gets the object converted with `toConfig`, so it can use
    // dotted-path lookups.
    val obj = if (constructor.parameterTypes[0] == Config::class.java) configObject.toConfig() else configObject
    return try {
        constructor.newInstance(obj)
    } catch (t: Throwable) {
        // Reflection wraps constructor exceptions in `InvocationTargetException`; unwrapping lets
        // the constructor's own validation message surface through `read`'s `BadValue`.
        throw (if (t is InvocationTargetException) t.cause ?: t else t)
    }
}

/**
 * The key is the property name with leading underscores dropped and converted to kebab case, so
 * `_port` and `port` both read the key "port".
 */
inline fun <reified CONFIG_TYPE> Config.req(): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> {
    return PropertyDelegateProvider { thisRef: Any?, property: KProperty<*> ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        // The read happens once, when the delegate is provided, so a missing key fails while the
        // owning object is being built, not on first access.
        val value = read<CONFIG_TYPE>(name) ?: throw ConfigException.Missing(origin(), name)

        ReadOnlyProperty<Any?, CONFIG_TYPE> { thisRef: Any?, property: KProperty<*> ->
            value
        }
    }
}

inline fun <reified CONFIG_TYPE> Config.reqAndAlso(noinline check: (CONFIG_TYPE) -> Unit):
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> { _, property ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        val value = read<CONFIG_TYPE>(name) ?: throw ConfigException.Missing(origin(), name)
        // The check runs once, right after the read; it signals rejection by throwing, which stops
        // delegate creation.
        check(value)

        ReadOnlyProperty<Any?, CONFIG_TYPE> { _, _ -> value }
    }

inline fun <reified CONFIG_TYPE, R> Config.reqAndConvert(noinline convert: (CONFIG_TYPE) -> R):
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> {
    // The type is captured once per call, outside the delegate lambda, and passed explicitly to
    // `read`.
    val type = object : TypeHolder<CONFIG_TYPE>() {}.type
    return PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> { _, property ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        val value = read<CONFIG_TYPE>(name, type) ?: throw ConfigException.Missing(origin(), name)
        val converted = convert(value)

        ReadOnlyProperty<Any?, R> { _, _ -> converted }
    }
}

inline fun <reified CONFIG_TYPE> Config.opt(preread: Boolean = true):
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> { _, property ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        // With `preread`, errors and the value are fixed at delegate creation; without it, each
        // access repeats the full read and conversion, so read errors surface at access time.
        if (preread) {
            val value = read<CONFIG_TYPE>(name)
            ReadOnlyProperty<Any?, CONFIG_TYPE?> { _, _ -> value }
        } else {
            // Read again on every access
            ReadOnlyProperty<Any?, CONFIG_TYPE?> { _, _ -> read<CONFIG_TYPE>(name) }
        }
    }

inline fun <reified CONFIG_TYPE : Any> Config.optOr(default: CONFIG_TYPE, preread: Boolean = true):
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> { _, property ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        if (preread) {
            // The default replaces both an absent key and a key set to null.
            val value = read<CONFIG_TYPE>(name) ?: default
            ReadOnlyProperty<Any?, CONFIG_TYPE> { _, _ -> value }
        } else {
            // Read again on every access
            ReadOnlyProperty<Any?, CONFIG_TYPE> { _, _ -> read<CONFIG_TYPE>(name) ?: default }
        }
    }

inline fun <reified CONFIG_TYPE> Config.optAndAlso(noinline check: (CONFIG_TYPE) -> Unit):
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> { _, property ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        val value = read<CONFIG_TYPE>(name)
        // The check is skipped when the key is absent, so it never sees null.
        if (value != null) check(value)

        ReadOnlyProperty<Any?, CONFIG_TYPE?> { _, _ -> value }
    }

inline fun <reified CONFIG_TYPE, R> Config.optAndConvert(noinline convert: (CONFIG_TYPE) -> R):
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R?>> {
    val type = object : TypeHolder<CONFIG_TYPE?>() {}.type
    return PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R?>> { _, property ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        // `convert` is not called when the key is absent, and the property is then null.
        val converted = read<CONFIG_TYPE>(name, type)?.let { convert(it) }

        ReadOnlyProperty<Any?, R?> { _, _ -> converted }
    }
}

inline fun <reified CONFIG_TYPE, R> Config.optAndConvertOr(default: R, noinline convert: (CONFIG_TYPE) -> R):
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> {
    val type = object : TypeHolder<CONFIG_TYPE?>() {}.type
    return PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> { _, property ->
        val name = property.name
            .dropWhile { c -> c == '_' }
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        // The default covers both an absent key and a `convert` that returns null.
        val converted = read<CONFIG_TYPE>(name, type)?.let { convert(it) } ?: default

        ReadOnlyProperty<Any?, R> { _, _ -> converted }
    }
}

/**
 * A relative path is taken relative to the directory of the file that defined the key.
 */
fun Config.getFilePathFromKey(keyPath: String): Path = getValue(keyPath).getAsFilePath()

fun Config.getFilePathFromKeyOrNull(keyPath: String): Path? = getValueOrNull(keyPath)?.getAsFilePath()

/**
 * Null when the config did not come from a file, because the origin then has no filename.
 */
val Config.originPath: Path?
    get() = origin().filename()?.let(Path::of)?.normalize()

val ConfigValue.originPath: Path?
    get() = origin().filename()?.let(Path::of)?.normalize()

fun ConfigValue.getAsFilePath(): Path {
    val file = unwrapped() as String
    // `resolveSibling` places a relative file next to the origin file, so "data/x" in
    // /etc/app/app.conf becomes /etc/app/data/x, while an absolute file is kept as it is. With no
    // file origin, the path is left relative.
    return (originPath?.resolveSibling(file) ?: Path.of(file)).normalize()
}

fun Config.getFilePathList(configPath: String): List<Path> {
    val origin = getValue(configPath).origin()
    val braceExpandedFileList = getBraceExpandedStringList(configPath)

    // Uses the origin of the whole list value, so every entry resolves against that one file's
    // directory.
    val absolutePathList = origin.filename()?.let(Path::of)?.parent?.let { rootPath ->
        braceExpandedFileList.map { rootPath.resolve(it) }
    } ?: braceExpandedFileList.map(Path::of)

    return absolutePathList.map(Path::normalize)
}

fun Config.getBraceExpandedStringList(configPath: String): List<String> {
    // Every list element is expanded separately and the results are flattened in order.
    return if (getValue(configPath).valueType() == ConfigValueType.LIST) {
        getStringList(configPath).flatMap { braceExpandToSequence(it) }
    } else {
        braceExpandToSequence(getString(configPath)).toList()
    }
}

fun Iterable<String>.applyItemRemovalsPrefixedWith(prefix: String): List<String> {
    // Works in order: a plain item is appended, and an item with the prefix removes every earlier
    // equal item. With prefix "-", the list ["a","b","-a","a"] gives ["b","a"]. Removing an item
    // that is not present does nothing, and removal markers never appear in the result.
    return fold(mutableListOf()) { acc: MutableList<String>, s ->
        if (s.startsWith(prefix)) {
            val removedItem = s.removePrefix(prefix)
            acc.removeIf { it == removedItem }
        } else {
            acc.add(s)
        }
        acc
    }
}
