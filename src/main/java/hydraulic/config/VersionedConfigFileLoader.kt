/*
 * Loads a HOCON config file plus optional defaults files into a typed view chosen by the file's
 * schema version. It returns that view along with two trimmed copies of the merged config. load
 * checks the main path, then parseAndMergeSources merges the system environment, extraKeys and
 * each readable file. getConverterIndex picks a converter, the converter validates and converts,
 * and checkForKeysFromFutureSchemaVersions rejects keys newer than the file's version.
 * dropAndRedact then builds the returned configs. The mutable settings (untrusted, extraKeys,
 * tracker, key sets, callbacks) are read during load, so assign them before calling it.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigOriginFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import dev.progress4j.api.ProgressReport
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.bufferedWriter
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import org.tinylog.kotlin.Logger

@Suppress("MemberVisibilityCanBePrivate")
class VersionedConfigFileLoader<C : BaseConfigView> {

  /**
   * Sealed, so the three subclasses below are the only schema failures; each keeps the path of the
   * offending file.
   */
  sealed class SchemaException(message: String, val config: Path) : Exception(message)

  /**
   * maxKnownSchemaVersion is converters.size; with 3 converters and a file at version 5 the
   * message reads "version of 5 ... up to version 3".
   */
  class ConfigFromTheFuture(config: Path, val maxKnownSchemaVersion: Int, val version: Int) : SchemaException(
    "${config.fileName} has a schema version of $version which is too new for this app to " +
      "recognize (we know up to version $maxKnownSchemaVersion).", config
  )

  /**
   * Raised for a string that doesn't parse as an Int, a non-string non-number value, or a number
   * below 1; the raw ConfigValue is kept for the message.
   */
  class InvalidSchemaVersion(config: Path, val version: ConfigValue) : SchemaException(
    "${config.fileName} has an invalid schema version (must be >= 1, was $version)", config
  )

  /**
   * Raised when the converter slot for this version is null.
   */
  class UnsupportedSchemaVersion(config: Path, val version: Int) : SchemaException(
    "${config.fileName} has a schema version of $version which is too old for this app; " +
      "support for that version has been removed.", config
  )

  class Result<C>(val view: C, val config: Config, val redactedConfig: Config) {
    /**
     * Not an operator, so destructuring a Result starts at component1 and yields config then
     * redactedConfig; the view comes from view or component0().
     */
    fun component0(): C = view
    operator fun component1(): Config = config
    operator fun component2(): Config = redactedConfig
  }

  /**
   * When true the includer runs in ExecIncluder.Mode.DISABLED instead of PROCESS.
   */
  var untrusted: Boolean = false
  var missingFileHandler: (ConfigException.IO) -> Unit = { }
  /**
   * Merged ahead of every file, so these values override the files; string values are converted in
   * parseAndMergeSources.
   */
  val extraKeys: MutableMap<String, Any?> = mutableMapOf()
  var tracker: ProgressReport.Tracker? = null
  /** When the file has no schema version, append one for the newest converter. */
  var addMissingSchemaVersion: Boolean = false
  /**
   * Read to pick the converter and written by the append step when addMissingSchemaVersion is set.
   */
  var schemaVersionKey: String = "schema-version"

  /**
   * With only one converter, any file stating a version above 1 fails with ConfigFromTheFuture.
   */
  fun load(converter: (Config, ConfigOrigin) -> C, path: Path, vararg defaultsPaths: Path): Result<C> =
    load(listOf(converter), path, *defaultsPaths)

  @Throws(ConfigFromTheFuture::class, UnsupportedSchemaVersion::class, NoSuchFileException::class)
  fun load(
    converters: List<((Config, ConfigOrigin) -> C)?>, path: Path, vararg defaultsPaths: Path
  ): Result<C> {
    // The last converter must exist because a file without a version defaults to it.
    require(converters.isNotEmpty())
    requireNotNull(converters.last())

    // Only the main path must be readable; unreadable defaults paths are skipped later without
    // error.
    if (!Files.isReadable(path)) throw FileNotFoundException(path.toString())
    return traceElapsed("Loading configuration from $path") {
      val paths = listOf(path, *defaultsPaths)
      BaseConfigView.rethrowErrors(path.fileName.toString()) {
        val (initialConfig, origin) = traceElapsed("Parsing HOCON") {
          parseAndMergeSources(paths, extraKeys, untrusted, tracker, missingFileHandler)
        }
        val (schemaVersionIsExplicitlySet, index) = getConverterIndex(path, initialConfig, converters)

        val config = try {
          // The line is appended to the file on disk only; initialConfig is already parsed, so
          // this run is unaffected and later loads see an explicit newest version.
          if (!schemaVersionIsExplicitlySet && addMissingSchemaVersion) {
            val schemaVersion = converters.size
            Logger.debug { "Adding missing schema version $schemaVersion to ${path.fileName}" }
            path.bufferedWriter(Charsets.UTF_8, DEFAULT_BUFFER_SIZE, StandardOpenOption.APPEND).use {
              it.appendLine()
              it.appendLine("$schemaVersionKey = $schemaVersion")
            }
          }

          traceElapsed("Config validation and type conversion") {
            // Version v maps to slot v - 1; with converters [null, f] and version 1, slot 0 is
            // null, giving UnsupportedSchemaVersion(1).
            val converter = converters[index] ?: throw UnsupportedSchemaVersion(
              path, index + 1
            )
            converter(initialConfig, origin)
          }
        } catch (ex: ConfigException.UnresolvedSubstitution) {
          // Turn a missing environment variable substitution into a message naming the variable
          // and how to set it.
          val unknownEnv = ex.message
            ?.substringAfter("Could not resolve substitution to a value: \${")
            ?.substringBefore("}")
          // E.g. a message ending "value: ${env.HOME}" yields "env.HOME", so the rewritten message
          // names HOME; other unresolved substitutions are rethrown unchanged.
          if (unknownEnv?.startsWith("env.") == true) {
            val envName = unknownEnv.removePrefix("env.")
            throw ConfigException.UnresolvedSubstitution(
              ex.origin(),
              "The config expects the environment variable '$envName' which is not set. " +
                "If you are running from the command line, you can set it using " +
                "'export $envName=<value>'."
            )
          } else throw ex
        } catch (ex: Exception) {
          // The exception rethrown by the substitution handler above doesn't reach here, since
          // sibling catch clauses don't catch each other.
          try {
            // Logs the second, redacted config, so masked keys don't show their values.
            Logger.error { "Failed parsing config: ${ex.message}\n" + initialConfig.partiallyResolved.dropAndRedact().second.json }
          } catch (e: Exception) {
            // Rendering can fail on its own; this fallback keeps the original exception as the one
            // thrown.
            Logger.error { "Failed parsing config and could not render to partially resolved JSON: ${ex.message}" }
          }
          throw ex
        }
        // The future-key check below runs against this merged and resolved config.
        val completeConfig = initialConfig.resolveWith(config.resolved)

        // index + 1 is the file's schema version, explicit or defaulted.
        checkForKeysFromFutureSchemaVersions(
          index + 1,
          checkForNewKeysCallback(completeConfig, index + 1),
          completeConfig
        )

        Logger.trace {
          "Keys to drop: $unimportantKeys\nKeys to redact: $keysToRedact"
        }
        val (essential, redacted) = config.outerConfig.dropAndRedact()
        // Both returned configs are resolved before returning.
        Result(config, essential.resolve(), redacted.resolve())
      }
    }
  }

  /** Keys removed from both returned configs. */
  val unimportantKeys = mutableSetOf(
    "env",
    "temp",
  )
  /** Keys whose values are replaced with `<redacted>` in the redacted config. */
  val keysToRedact = mutableSetOf<String>()

  /** Maps schema versions to the keys they introduced, for the given config and its schema version. */
  var checkForNewKeysCallback: (Config, Int) -> Map<Int, Set<String>> = { _, _ -> emptyMap() }

  /**
   * The first result only lacks unimportantKeys. The second also lacks default-derived leaves and
   * emptied default objects, and has secrets masked. E.g. with app.name from the file, app.port
   * from defaults and temp.x, the first keeps app.name and app.port, the second only app.name.
   */
  private fun Config.dropAndRedact(): Pair<Config, Config> {
    val toDrop = entrySet().filter { it.value.comesFromDefaults() }.map { it.key }
    val withoutUnimportant = unimportantKeys.fold(this) { remainingConfig, key -> remainingConfig.withoutPath(key) }
    val mostInteresting = toDrop.fold(withoutUnimportant) { remainingConfig, key -> remainingConfig.withoutPath(key) }
    val withDefaultsRemoved = mostInteresting.root().trimDefaultObjects().toConfig()
    // Only paths still present are masked, so keys already dropped don't reappear.
    val withoutSecrets = keysToRedact.fold(withDefaultsRemoved) { remainingConfig, key ->
      if (remainingConfig.hasPath(key)) remainingConfig.withValue(key, ConfigValueFactory.fromAnyRef("<redacted>"))
      else remainingConfig
    }
    return withoutUnimportant to withoutSecrets
  }

  /**
   * Returns whether the version was explicit plus the converter index: "2" or 2 gives index 1, 0
   * or "x" throws InvalidSchemaVersion, and an absent key gives lastIndex.
   */
  private fun getConverterIndex(
    file: Path, config: Config, converters: List<((Config, ConfigOrigin) -> C)?>
  ): Pair<Boolean, Int> {
    val schemaVersionIsExplicitlySet = config.hasPath(schemaVersionKey)
    val converterIndex = if (schemaVersionIsExplicitlySet) {
      val version = config.getValue(schemaVersionKey)
      val versionNumber: Int = when (version.valueType()) {
        ConfigValueType.STRING -> try {
          config.getString(schemaVersionKey).toInt()
        } catch (ex: Throwable) {
          throw InvalidSchemaVersion(file, version)
        }

        ConfigValueType.NUMBER -> config.getInt(schemaVersionKey)
        else -> throw InvalidSchemaVersion(file, version)
      }
      if (versionNumber >= 1) versionNumber - 1 else throw InvalidSchemaVersion(file, version)
    } else converters.lastIndex // default to latest version
    // E.g. 2 converters and version 3 gives index 2 > lastIndex 1, so ConfigFromTheFuture(file, 2,
    // 3).
    if (converters.lastIndex < converterIndex) {
      throw ConfigFromTheFuture(file, converters.size, converterIndex + 1)
    }
    return schemaVersionIsExplicitlySet to converterIndex
  }

  /**
   * Recursive: a child object is removed only when it is empty after trimming and its own origin
   * is from defaults. Null values are removed only when from defaults; other values are kept.
   */
  private fun ConfigObject.trimDefaultObjects(): ConfigObject {
    return keys.fold(this) { obj: ConfigObject, key ->
      val value = get(key)!!
      if (value.valueType() == ConfigValueType.OBJECT) {
        val asObject = value as ConfigObject
        val trimmedChild = asObject.trimDefaultObjects()
        if (trimmedChild.isEmpty() && comesFromDefaults(trimmedChild)) obj.withoutKey(key)
        else obj.withValue(key, trimmedChild)
      } else if (value.valueType() == ConfigValueType.NULL) {
        if (value.comesFromDefaults()) obj.withoutKey(key) else obj
      } else obj
    }
  }

  private fun parseAndMergeSources(
    paths: List<Path>, extraKeys: Map<String, Any?>,
    untrustedBuildFile: Boolean, tracker: ProgressReport.Tracker?, missingFileHandler: (ConfigException.IO) -> Unit
  ): ParsedAndMerged {
    with(parseOptions(untrustedBuildFile, tracker, missingFileHandler)) {
      val available = paths.filter { it.isRegularFile() && it.isReadable() }
      // Thrown only when no path, main or defaults, is a readable regular file.
      if (available.isEmpty()) throw IllegalArgumentException("None of the provided files are readable.")
      val configs = mutableListOf<Config>()
      // Environment variables are only visible under "env", and that subtree is later dropped from
      // the returned configs.
      configs += ConfigFactory.systemEnvironment().atKey("env")
      configs += ConfigFactory.parseMap(extraKeys.map {
        it.key to when (val v = it.value) {
          is String -> when {
            // Conversions: "null" becomes null, "[a, b]" becomes ["a", "b"], "true"/"false" become
            // booleans, anything else stays a string.
            v == "null" -> null
            // "[a, b]" becomes a list of trimmed strings.
            v.startsWith('[') && v.endsWith(']') -> v.removeSurrounding("[", "]").split(',').map { it.trim() }
            else -> v.toBooleanStrictOrNull() ?: v
          }
          else -> v
        }
      }.toMap(), "<extra keys>")
      var origin: ConfigOrigin? = null
      available.forEach { p ->
        if (p.readText().contains("\uFFFD")) throw UserError("File ${p.toAbsolutePath()} is not encoded as UTF-8.")
        val (config, parsedOrigin) = pathToConfig(p, this)
        configs += config
        // The origin is that of the first readable file, which is the main path when it is
        // readable.
        if (origin == null) origin = parsedOrigin
      }
      // withFallback lets earlier entries win, so the order is env, extra keys, then files in the
      // given order, with the main file over defaults.
      val merged = configs.reduce { a, b ->
        a.withFallback(b)
      }
      // Non-null because available was checked to be non-empty.
      return ParsedAndMerged(
        merged, origin!!
      )
    }
  }

  private fun pathToConfig(path: Path, parseOptions: ConfigParseOptions): Pair<Config, ConfigOrigin> {
    // jimfs paths can't be turned into a java.io.File, so their text is parsed as a string and the
    // origin is built from their URL.
    return if (path.toUri().scheme == "jimfs") {
      ConfigFactory.parseString(path.readText(), parseOptions) to ConfigOriginFactory.newURL(path.toUri().toURL())
    } else {
      val config = ConfigFactory.parseFile(path.toAbsolutePath().toFile(), parseOptions)
      config to config.origin()
    }
  }

  private data class ParsedAndMerged(val config: Config, val origin: ConfigOrigin)

  /**
   * Missing files fail parsing instead of yielding empty configs, and includes go through
   * ExecIncluder.
   */
  private fun parseOptions(
    untrustedBuildFile: Boolean, tracker: ProgressReport.Tracker?, missingFileHandler: (ConfigException.IO) -> Unit
  ): ConfigParseOptions = ConfigParseOptions.defaults().setAllowMissing(false).setIncluder(
    ExecIncluder(if (untrustedBuildFile) ExecIncluder.Mode.DISABLED else ExecIncluder.Mode.PROCESS).handleMissingFiles(
      missingFileHandler
    ).apply {
      tracker?.let { trackProgressWith(it) }
    })

  private fun checkForKeysFromFutureSchemaVersions(
    schemaVersion: Int,
    schemaVersionsToNewKeys: Map<Int, Set<String>>,
    initialConfigResolved: Config
  ) {
    // The config has been validated for its own schema version, but it may still set keys that were
    // introduced in a later schema version; using those fails with an explanatory error.
    try {
      // Each key pattern is brace-expanded and every expansion is paired with the version that
      // introduced it.
      schemaVersionsToNewKeys.flatMap { (version: Int, keys: Set<String>) ->
        keys.flatMap { key ->
          key.braceExpand()
        }.map { it to version }
      }.forEach { (key, versionAdded) ->
        if (initialConfigResolved.hasPath(key) && versionAdded > schemaVersion) {
          throw UsingKeyFromFutureSchemaException(key, versionAdded)
        }
      }
    } catch (ex: UsingKeyFromFutureSchemaException) {
      // Rethrown so that only other failures, such as a malformed key passed to hasPath, are
      // downgraded to a warning.
      throw ex
    } catch (ex: Exception) {
      Logger.warn(ex, "Failed to check for high enough schema version.")
    }
  }

  /**
   * Each call uses a fresh loader with default settings: trusted, no extra keys, no tracker and no
   * schema-version append.
   */
  companion object {
    /** Entry point; loads a versioned config file. */
    fun <C : BaseConfigView> load(
      converters: List<((Config, ConfigOrigin) -> C)?>, path: Path, vararg morePaths: Path
    ): Result<C> {
      return VersionedConfigFileLoader<C>().load(converters, path, *morePaths)
    }

    /** Entry point; loads a versioned config file. */
    fun <C : BaseConfigView> load(converter: (Config, ConfigOrigin) -> C, path: Path, vararg morePaths: Path): Result<C>
      = load(listOf(converter), path, *morePaths)
  }
}

/** Runs [block] and logs at trace level how long it took, whether or not it threw. */
internal inline fun <T> traceElapsed(message: String, block: () -> T): T {
  val start = System.nanoTime()
  try {
    return block()
  } finally {
    // Integer division truncates; 1_999_999 ns logs as 1 msec.
    val elapsedMs = (System.nanoTime() - start) / 1_000_000
    Logger.trace { "$message [finished, took $elapsedMs msec]" }
  }
}

/**
 * A value counts as default-derived when its origin description starts with "Defaults".
 */
private fun ConfigValue.comesFromDefaults() = comesFromDefaults(this)

/**
 * The extension and this function would both compile to static comesFromDefaults(ConfigValue), so
 * this one gets a distinct JVM name.
 */
@JvmName("valueComesFromDefaults")
private fun comesFromDefaults(value: ConfigValue) = value.origin().description().startsWith("Defaults")
