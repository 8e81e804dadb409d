package hydraulic.shell

import java.io.Closeable
import java.nio.file.Path
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

/** Thrown when a command exits with a non-zero code. */
class SubprocessFailed(val command: String, val exitCode: Int) :
    Exception("Command '$command' failed with exit code $exitCode.")

/** Runs command lines through the system shell (`sh -c`) in a folder. */
class Shell private constructor(private val dir: Path) : Closeable {

    fun dir(): Path = dir

    fun path(name: String): Path = dir.resolve(name)

    /**
     * Runs [command] and returns its stdout: a String without the trailing newline, or a List of
     * its lines. A trailing `>log:LEVEL` sends the command's stderr to the logger at that level.
     */
    @Suppress("UNCHECKED_CAST")
    inline operator fun <reified T> invoke(command: String): T {
        val output = run(command)
        return (if (T::class == List::class) (if (output.isEmpty()) emptyList() else output.lines()) else output) as T
    }

    fun run(command: String): String {
        val logRedirect = Regex("""\s*>log:(\w+)\s*$""").find(command)
        val commandLine = logRedirect?.let { command.removeRange(it.range) } ?: command
        val process = ProcessBuilder("sh", "-c", commandLine).directory(dir.toFile())
            .redirectError(if (logRedirect == null) ProcessBuilder.Redirect.INHERIT else ProcessBuilder.Redirect.PIPE)
            .start()
        process.outputStream.close()
        val stderrLogger = logRedirect?.let { redirect ->
            thread {
                process.errorStream.bufferedReader().forEachLine { line ->
                    when (redirect.groupValues[1].lowercase()) {
                        "trace" -> Logger.trace(line)
                        "debug" -> Logger.debug(line)
                        "warn" -> Logger.warn(line)
                        "error" -> Logger.error(line)
                        else -> Logger.info(line)
                    }
                }
            }
        }
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        stderrLogger?.join()
        if (exitCode != 0) throw SubprocessFailed(commandLine, exitCode)
        return output.removeSuffix("\n")
    }

    /** Nothing stays open between commands, so there is nothing to release. */
    override fun close() {}

    companion object {
        fun at(dir: Path) = Shell(dir)
    }
}
