@file:JvmName("ConfigAssemblerKt")

package hydraulic.config

import com.typesafe.config.Config

/**
 * With no assembler, initial wins over defaults and the merge is then resolved.
 */
fun ConfigAssembler?.assemble(initial: Config, defaults: Config): Config =
    this?.assemble(initial, defaults) ?: initial.withFallback(defaults).resolve()
