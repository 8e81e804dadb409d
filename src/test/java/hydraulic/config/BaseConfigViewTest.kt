/*
 * Tests BaseConfigView through the small DbView subclass. The first test covers how class defaults
 * merge under the view's sub path, and how a custom ConfigAssembler can reverse which side wins.
 * The second covers how rethrowErrors turns config library failures into UserError messages that
 * name the file. The expected pool of 4 and host of localhost are the values these assertions
 * assume DbView's class defaults hold.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import hydraulic.utils.error.UserError
import java.io.File
import java.io.FileNotFoundException
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * The "db" argument makes the view read under db, so pool and host come from db.pool and db.host
 * in the merged config.
 */
class DbView(initial: Config, assembler: ConfigAssembler? = null) : BaseConfigView(initial, "db", assembler = assembler) {
    val pool: Int by config.req()
    val host: String by config.req()
}

class BaseConfigViewTest {
    private val initial = ConfigFactory.parseString("db.host = remote")

    @Test
    fun `a view merges its class defaults under its sub path`() {
        val view = DbView(initial)
        assertEquals(4 to "remote", view.pool to view.host)
        // Parsing toString() back must give outerConfig, so the view's text form round-trips to
        // the whole merged config.
        assertEquals(view.outerConfig, ConfigFactory.parseString(view.toString()))

        // Puts defaults before initial, so the default host replaces "remote". The null-assembler
        // merge does the reverse.
        val defaultsWin = object : ConfigAssembler {
            override fun assemble(initial: Config, defaults: Config) = defaults.withFallback(initial).resolve()
        }
        assertEquals("localhost", DbView(initial, defaultsWin).host)
    }

    @Test
    fun `config errors become user errors`() {
        fun message(block: () -> Any) = assertFailsWith<UserError> { BaseConfigView.rethrowErrors("app.conf", block) }.message!!
        val config = ConfigFactory.parseString("list = [[x]], url = \"not a url\"")

        assertEquals("app.conf is incomplete. No configuration setting found for key 'nope'", message { config.getString("nope") })
        assertEquals("There is a type error in app.conf.", message { config.getInt("url") })
        assertEquals(
            "String list incorrectly contains another list: make sure to write `key += value` not `key += [value]`.",
            message { config.getStringList("list") }
        )
        // A failed URL read keeps UserInput.url's message with no file prefix. By contrast, a
        // UserError thrown directly in the block gets "app.conf: " in front, as the next assertion
        // expects.
        assertEquals("'not a url' is not a valid absolute URL.", message { config.read<URI>("url")!! })
        assertEquals("app.conf: bad", message { throw UserError("bad") })
        // Failures that are not config errors, like a missing file parsed with
        // setAllowMissing(false), are expected to pass through unchanged.
        assertFailsWith<FileNotFoundException> {
            BaseConfigView.rethrowErrors("app.conf") {
                ConfigFactory.parseFile(File("missing.conf"), ConfigParseOptions.defaults().setAllowMissing(false))
            }
        }
    }
}
