package hydraulic.config

import com.typesafe.config.Config

/** Combines a view's initial config with its class defaults, replacing the default merge. */
interface ConfigAssembler {
    fun assemble(initial: Config, defaults: Config): Config
}

/**
 * With no assembler, initial wins over defaults and the merge is then resolved.
 */
fun ConfigAssembler?.assemble(initial: Config, defaults: Config): Config =
    this?.assemble(initial, defaults) ?: initial.withFallback(defaults).resolve()
