/*
 * Wraps a Typesafe Config by merging it with a defaults HOCON resource named after the concrete
 * subclass, then exposes either the whole merged tree or one subtree of it. The companion's
 * rethrowErrors runs a loading or parsing block and turns library exceptions into UserError
 * messages that mention the file name. Property initializers run in declaration order, so resolved
 * is built before config and outerConfig read it.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import org.tinylog.kotlin.Logger

abstract class BaseConfigView(
    initialConfig: Config,
    private val subPath: String? = null,
    protected val initialOrigin: ConfigOrigin = initialConfig.origin(),
    private val assembler: ConfigAssembler? = null
) {
    val resolved: Config = assembler.assemble(initialConfig, load("defaults"))
    /**
     * When subPath is given, config is only that nested object, while outerConfig still gives
     * access to the whole merged tree.
     */
    val config = if (subPath != null) resolved.getConfig(subPath) else resolved
    val outerConfig = resolved

    /**
     * For a subclass named AppConfig this loads AppConfig.defaults.conf next to that class, and
     * values from it report their origin as "Defaults".
     */
    private fun load(baseName: String) =
        traceElapsed("Loading HOCON from ${javaClass.simpleName}.$baseName.conf") {
            ConfigFactory.parseResources(javaClass, "${javaClass.simpleName}.$baseName.conf",
                ConfigParseOptions.defaults().setOriginDescription("Defaults"))
        }

    companion object {

        fun <T> rethrowErrors(fileName: String, function: () -> T): T {
            try {
                return function()
            } catch (e: UserError) {
                // The file name is added as a prefix, and the original cause is kept.
                throw UserError(fileName + ": " + e.message, e.cause)
            } catch (e: ConfigException) {
                Logger.debug(e, "Config exception whilst parsing")
                // Walk down to the innermost ConfigException in the cause chain.
                var cause: Throwable = e
                // The case is chosen by the innermost ConfigException, but msg is still taken from
                // the outermost one.
                while (cause.cause is ConfigException) {
                    cause = cause.cause as ConfigException
                }
                // Removes the leading origin description so the user sees only the problem text.
                val msg = e.message!!.removePrefix(e.origin()?.description() + ": ")
                val ex = Exception(msg, e)
                when (cause) {
                    is ConfigException.NotResolved -> throw cause
                    is ConfigException.Missing -> throw UserError(fileName + " is incomplete. " + msg)
                    is ConfigException.BadValue -> if (cause.cause is UserError)
                        // A UserError raised while converting a value is passed through unchanged.
                        throw cause.cause!!
                    else throw UserError(msg)
                    is ConfigException.WrongType -> if (e.message!!.contains("has type list of LIST rather than list of STRING"))
                        throw UserError(
                            "String list incorrectly contains another list: make sure to write `key += value` not `key += [value]`.",
                            ex
                        )
                    else throw UserError("There is a type error in $fileName.", e)
                    is ConfigException.IO -> if (cause.cause is FileNotFoundException)
                        // A missing file is rethrown as is, so callers can handle
                        // FileNotFoundException directly.
                        throw cause.cause!!
                    else throw UserError("Could not load a config file. " + cause.cause!!.message)
                    else -> throw UserError("There was a problem parsing $fileName.", e)
                }
            }
        }
    }

    /**
     * Prints the full merged tree, even when config is only a subtree.
     */
    override fun toString() = outerConfig.json
}
