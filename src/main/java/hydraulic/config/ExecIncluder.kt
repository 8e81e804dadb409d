package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress

import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.tinylog.Logger

/**
 * An include handler that can wrap another includer. This provides support for the `#!` include
 * syntax that is used to invoke other programs. For example a Maven or Gradle build can be imported
 * like this: `include "#! gradlew -p ../.. exportConfig"`.
 */
class ExecIncluder private constructor(
    var mode: Mode,
    private val fallback: ConfigIncluder? = null,
    private var progressTracker: ProgressReport.Tracker = IgnoreProgress
) : ConfigIncluder, ProgressReport.Trackable {

    constructor(mode: Mode = Mode.PROCESS) : this(mode, null, IgnoreProgress)

    /**
     * The cast holds because withFallback here always returns an ExecIncluder.
     */
    fun handleMissingFiles(handler: (ConfigException.IO) -> Unit) = withFallback(WarnIncluder(handler)) as ExecIncluder

    /**
     * Returning this when the fallback is unchanged avoids rebuilding. Otherwise the new fallback
     * is chained behind the existing one, and the tracker is copied because the new instance
     * starts with IgnoreProgress.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder = if (this.fallback == fallback) this else
        ExecIncluder(mode, this.fallback?.withFallback(fallback) ?: fallback).also { includer ->
            includer.trackProgressWith(progressTracker)
            includer.mode = mode
        }

    /**
     * Loads a config fragment from the given string which may be the path to a file or an command-line operation.
     *
     * If the string starts with `#!` what follows is treated as a command to be executed with Shell.
     * It should emit HOCON code. For example:
     *   #! curl -u user:pass http://artifactory.example:9999/some.conf
     * will read in the config file.
     * You can also get real feedback from a build tool using this approach:
     *   #! gradlew pushConfig
     *
     * The subprocess runs in a shell located at the origin of the including file, or in the current directory if
     * that origin isn't known.
     *
     * This method is only public for compatibility with the Config interface and shouldn't be used directly.
     */
    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        // Non-#! includes always go to the fallback whatever the mode, and throw if none was set.
        // Mode only governs #! includes.
        if (!what.startsWith("#!"))
            return fallback!!.include(context, what)
        if (mode == Mode.DISABLED) throw Disabled(what)
        if (mode == Mode.IGNORE) return ConfigFactory.empty().root()

        check(mode == Mode.PROCESS)
        val includeOrigin = context.relativeTo(".").origin()
        // A null origin URL leaves path null, so the shell runs in the current directory.
        val path = includeOrigin.url()?.toURI()?.let { Paths.get(it).toAbsolutePath().normalize() }

        return Shell.at(path ?: Path.of(".")).use { shell ->
            var action = what.substring(2).trim()

            UserError.verify(action.isNotBlank(), "A #! inclusion requires a command but none was specified.")

            var key: String? = null
            // The form "#!=name cmd" binds the command output to one key. For example "#!=tags[]
            // git tag" gives key "tags[]" and command "git tag".
            if (action[0] == '=') {
                key = action.substringBefore(' ').drop(1)
                UserError.verify(key.isNotBlank(), "You must specify a key name with a #!= include.")
                action = action.substringAfter(' ', "")
                UserError.verify(action.isNotBlank(), "A #!= inclusion requires a command but none was specified.")
            }

            // If every word contains '=', first() throws.
            val arguments = action.splitQuoted().map { part -> part.first }.dropWhile { word ->
                // Skip leading words with an equals sign in them; those are probably env var assignments.
                word.contains('=')
            }
            // The command's file name, e.g. "../gradlew" becomes "gradlew" and then "Gradle". It
            // is used for progress and origin text.
            var origin = Path.of(arguments.first()).fileName.toString()
            if (origin == "gradlew" || origin == "gradle") origin = "Gradle"
            else if (origin == "mvn" || origin == "mvnw") origin = "Maven"

            Logger.trace { "Including output of command in directory ${shell.dir()}: $action" }
            val failureMessage = "Hashbang inclusion '$action' didn't work."
            try {
                val progressMessage = when {
                    key != null -> "Setting $key to the output of $origin"
                    else -> "Including config from $origin"
                }
                // Captured so the start and finish reports go to the same tracker even if
                // trackProgressWith is called meanwhile.
                val tracker = progressTracker
                try {
                    tracker.report(ProgressReport.createIndeterminate(progressMessage))
                    val originDescription = "Output of $origin"
                    // If the command exists as a file in the shell directory, prefix "./" so the
                    // shell runs that file rather than searching PATH.
                    shell.path(arguments.first()).let { executable ->
                        if (Files.exists(executable) && !action.startsWith("./"))
                            action = "./" + action
                        val output = key?.let { keyName ->
                            keyName to if (keyName.endsWith("[]")) shell<List<String>>("$action >log:info").let {
                                it.singleOrNull()?.let { ConfigValueFactory.fromAnyRef(it) } ?: ConfigValueFactory.fromIterable(it)
                            } else
                                shell<String>("$action >log:info").let {
                                ConfigValueFactory.fromAnyRef(it)
                            }
                        }

                        if (output != null) {
                            val (keyName, obj) = output
                            val key = keyName.removeSuffix("[]")
                            ConfigFactory.empty(originDescription)
                                .withValue(key, obj.withOrigin(includeOrigin)).root()
                        } else {
                            val outputString = shell<String>("$action >log:info")
                            Logger.info { "Output of hashbang include: $action\n\n$outputString" }
                            // Parsing with this includer lets the output itself contain further
                            // includes, including #! ones.
                            ConfigFactory.parseString(
                                outputString,
                                ConfigParseOptions.defaults().setIncluder(this).setOriginDescription(originDescription)
                            ).root()
                        }
                    }
                } finally {
                    // Reported in finally so the indeterminate progress entry is closed even when
                    // the command fails.
                    tracker.report(ProgressReport.create(progressMessage, 1, 1))
                }
            } catch (e: UserError) {
                throw e
            } catch (e: SubprocessFailed) {
                throw UserError(failureMessage, e)
            }
        }
    }

    /**
     * A hashbang (`#!`) include requires executing a subprocess which may not always be permitted, so disabling
     * them is useful if the code is running in a highly locked down environment or somewhere where misconfiguration
     * is a risk (e.g. a test environment).
     */
    class Disabled(val command: String) : Exception("Includes that execute external programs are disabled.\n$command")

    override fun trackProgressWith(tracker: ProgressReport.Tracker): ExecIncluder {
        progressTracker = tracker
        return this
    }

    enum class Mode {
        /** Process hashbang includes by executing subprocesses */
        PROCESS,

        /** Refuse hashbang includes by throwing [Disabled], without executing anything. */
        DISABLED,

        /** Drop the entire include */
        IGNORE
    }
}
