package hydraulic.config

import com.typesafe.config.Config

/** Combines a view's initial config with its class defaults, replacing the default merge. */
interface ConfigAssembler {
    fun assemble(initial: Config, defaults: Config): Config
}
