/*
 * Tests include lines that start with #!, which run a command and include its output. A bare #!
 * parses the output as config. #!=key stores it as a string, and #!=key[] stores its lines as a
 * list. The tests also cover progress reports for a gradlew beside the file, the untrusted and
 * IGNORE modes, and failing or malformed commands. Finally, they cover a missing optional include
 * being handed to missingFileHandler.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import dev.progress4j.api.ProgressReport
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * A view with no properties, used only to get at the loaded config.
 */
class PlainView(initial: Config, origin: ConfigOrigin) : BaseConfigView(initial, initialOrigin = origin)

class ExecIncluderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Writes text to app.conf in the temp folder and returns the whole loaded config.
     */
    private fun load(text: String, loader: VersionedConfigFileLoader<PlainView> = VersionedConfigFileLoader()) =
        loader.load(::PlainView, dir.resolve("app.conf").apply { writeText(text) }).config

    @Test
    fun `a gradlew beside the config file is run and its output included`() {
        // The script needs execute permission for the include to run it, and setting it needs a
        // POSIX file system.
        dir.resolve("gradlew").apply { writeText("#!/bin/sh\necho 'app.name = demo'\n") }
            .setPosixFilePermissions(java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"))
        val reports = mutableListOf<String>()
        val loader = VersionedConfigFileLoader<PlainView>().apply {
            tracker = object : ProgressReport.Tracker {
                override fun report(report: ProgressReport) { reports += report.message }
            }
        }

        assertEquals("demo", load("include \"#! gradlew exportConfig\"\n", loader).getString("app.name"))
        // The test expects the same message twice for the one gradlew include.
        assertEquals(listOf("Including config from Gradle", "Including config from Gradle"), reports)
    }

    @Test
    fun `keyed includes set a value or a list and output may include again`() {
        val config = load("""
            include "#!=one echo hello"
            include "#!=lines[] printf 'a\nb\n'"
            include "#!=single[] echo only"
            include "#! echo 'include \"#!=inner pwd\"'"
        """.trimIndent())
        assertEquals("hello", config.getString("one"))
        assertEquals(listOf("a", "b"), config.getStringList("lines"))
        assertEquals("only", config.getString("single"))
        assertTrue(config.hasPath("inner"))
    }

    @Test
    fun `modes and bad commands`() {
        val untrusted = VersionedConfigFileLoader<PlainView>().apply { untrusted = true }
        assertFailsWith<ExecIncluder.Disabled> { load("include \"#! touch ran\"", untrusted) }
        // With untrusted set, the command must not have run, so no "ran" file appears.
        assertTrue(dir.toFile().list()!!.none { it == "ran" })
        val ignoring = ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE))
        // IGNORE mode skips the include entirely, leaving an empty config.
        assertTrue(ConfigFactory.parseString("include \"#! touch ran\"", ignoring).isEmpty)

        // A failing command, an empty command and a key form with an empty key each become a
        // UserError.
        for (include in listOf("#! false", "#!", "#!= echo x")) {
            assertFailsWith<UserError>(include) { load("include \"$include\"") }
        }
    }

    @Test
    fun `a missing optional include is reported then skipped`() {
        val missing = mutableListOf<ConfigException.IO>()
        val loader = VersionedConfigFileLoader<PlainView>().apply { missingFileHandler = { missing += it } }
        // The optional other.conf is missing. Loading keeps a = b, and the handler receives
        // exactly one IO exception.
        assertEquals("b", load("a = b\ninclude \"other.conf\"\n", loader).getString("a"))
        assertEquals(1, missing.size)
        // A required include still fails when the file is missing, even with a handler set.
        assertFails { load("include required(\"other.conf\")\n", loader) }
    }
}
