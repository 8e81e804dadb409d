package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOriginFactory

/** Builder that maintains a partially resolved layered set of updates to a base config, letting you
 * make values derived from the result of other values for the purposes of computing further values. */
class ConfigBuilder(private val base: Config) {

    private var extras: Config = ConfigFactory.empty()
    /**
     * Base wins over extras, so put only fills keys base lacks.
     */
    var partial: Config = base.withFallback(extras).partiallyResolved
        private set

    fun put(key: String, value: Any) {
        extras = extras.withValue(key, value)
        partial = base.withFallback(extras).partiallyResolved
    }

    fun derive(src: String, dest: String, block: (String) -> String?) {
        // Never overwrites an existing dest. If block returns null, dest stays unset.
        if (partial.hasPath(src) && !partial.hasPath(dest))
            block(partial.getString(src))?.let { put(dest, it) }
    }

    /**
     * Only the put values, without base.
     */
    fun build(originDescription: String? = null): Config {
        val origin = ConfigOriginFactory.newSimple(originDescription)
        return extras.withOrigin(origin)
    }
}
