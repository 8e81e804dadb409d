/*
 * main loads the file named by the single command-line argument into AppConfig, then prints the
 * typed values. It then prints the as-loaded config, which has no class defaults and has its
 * password redacted. A UserError during loading prints its message and exits with status 1. Any
 * other exception propagates.
 */
package hydraulic.config.example

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.config.BaseConfigView
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.config.hocon
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.time.Duration
import kotlin.system.exitProcess

/** A typed view of the config file; its defaults are in AppConfig.defaults.conf beside it. */
class AppConfig(initial: Config, origin: ConfigOrigin) : BaseConfigView(initial, initialOrigin = origin) {
    enum class Mode { LIVE, DRY_RUN }

    val name: String by config.req()
    /**
     * optOr gives 8080 when the file and defaults have no port.
     */
    val port: Int by config.optOr(8080)
    val timeout: Duration by config.req()
    val mode: Mode by config.req()
    val inputs: List<Path> by config.optOr(emptyList())
    val password: String? by config.opt()
}

/** Loads the config file named on the command line and prints what it holds. */
fun main(args: Array<String>) {
    val loader = VersionedConfigFileLoader<AppConfig>().apply {
        keysToRedact += "password"
        // A missing optional include is printed, and loading carries on.
        missingFileHandler = { println("Skipped a missing include: ${it.message}") }
    }
    val result = try {
        // args.single() throws unless exactly one argument is given, and that exception is not a
        // UserError, so it is not caught here.
        loader.load(::AppConfig, Path.of(args.single()))
    } catch (e: UserError) {
        System.err.println(e.message)
        exitProcess(1)
    }
    with(result.view) {
        println("name: $name\nport: $port\ntimeout: $timeout\nmode: $mode\ninputs: $inputs")
    }
    // redactedConfig leaves out defaults and shows password as redacted.
    println("As loaded, without defaults or secrets:\n" + result.redactedConfig.hocon)
}
