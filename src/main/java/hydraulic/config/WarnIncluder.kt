/*
 * Wraps a fallback includer so that optional includes which fail to load are reported to a
 * handler: the strict include is tried first, then the handler is called and the lenient include
 * repeated.
 */
package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject

class WarnIncluder(private val missingFileHandler: (ConfigException.IO) -> Unit,
                   private val fallback: ConfigIncluder? = null) : ConfigIncluder {

    /**
     * Returns this includer when the fallback is already set; otherwise appends it to the end of
     * the existing chain.
     */
    override fun withFallback(fallback: ConfigIncluder?): ConfigIncluder =
        if (this.fallback == fallback) this else WarnIncluder(missingFileHandler, this.fallback?.withFallback(fallback) ?: fallback)

    /** Where missing files are allowed, report them to the handler before falling back to the lenient include. */
    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (context.parseOptions().allowMissing) {
            try {
                // Turning allowMissing off makes a missing file throw ConfigException.IO, so the
                // handler sees it instead of an empty result.
                return fallback!!.include(context.setParseOptions(context.parseOptions().setAllowMissing(false)), what)
            } catch (io: ConfigException.IO) {
                missingFileHandler(io)
            }
        }

        return fallback!!.include(context, what)
    }
}
