/*
 * Tests VersionedConfigFileLoader with converter lists where index i handles schema version i + 1.
 * It covers loading the main file over a defaults file and class defaults into a view. It also
 * covers redacting keys in the as-loaded config, and choosing or rejecting a schema version. The
 * remaining cases are keys newer than the file's version, coercion of extra keys, and how
 * environment and file errors surface.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.config.VersionedConfigFileLoader.ConfigFromTheFuture
import hydraulic.config.VersionedConfigFileLoader.InvalidSchemaVersion
import hydraulic.config.VersionedConfigFileLoader.UnsupportedSchemaVersion
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * No test file sets port, so the expected 8080 comes from ServerView's class defaults.
 */
class ServerView(initial: Config, origin: ConfigOrigin) : BaseConfigView(initial, initialOrigin = origin) {
    val host: String by config.req()
    val port: Int by config.req()
    val password: String? by config.opt()
}

class VersionedConfigFileLoaderTest {
    @TempDir
    lateinit var dir: Path

    private fun file(name: String, text: String) = dir.resolve(name).apply { writeText(text) }

    /**
     * Index 0 (version 1) is null, so version 1 is known but unsupported. Index 1 builds the view
     * for version 2, the newest.
     */
    private val versions = listOf(null, ::ServerView)

    @Test
    fun `loads the main file over its defaults files into a view`() {
        val app = file("app.conf", "schema-version = 2\nhost = example.com\npassword = secret\n")
        val site = file("site.conf", "host = fallback\nregion = eu\n")
        val loader = VersionedConfigFileLoader<ServerView>().apply { keysToRedact += "password" }

        // site.conf sits under app.conf: app's host wins, and region comes from site.
        val result = loader.load(versions, app, site)
        val (config, redacted) = result
        val view = result.view

        assertEquals("example.com" to 8080, view.host to view.port)
        // env, which ${env.X} substitutions use, is not left in the loaded config.
        assertFalse(config.hasPath("env"))
        assertEquals(8080, config.getInt("port"))
        assertEquals("eu", redacted.getString("region"))
        // The redacted config holds only file values: region from site, password replaced, and no
        // port from class defaults.
        assertEquals("<redacted>", redacted.getString("password"))
        assertFalse(redacted.hasPath("port"))
    }

    @Test
    fun `the schema version picks the converter`() {
        val absent = file("absent.conf", "host = h\n")
        // The file lacks schema-version. With addMissingSchemaVersion, it loads as the newest
        // version, 2, and that line is appended to the file.
        val loader = VersionedConfigFileLoader<ServerView>().apply { addMissingSchemaVersion = true }
        assertEquals("h", loader.load(versions, absent).view.host)
        assertTrue(absent.readText().endsWith("\nschema-version = 2\n"))

        fun load(version: String) = VersionedConfigFileLoader.load(versions, file("v.conf", "schema-version = $version\nhost = h\n"))
        assertEquals(1, assertFailsWith<UnsupportedSchemaVersion> { load("1") }.version)
        assertEquals(3, assertFailsWith<ConfigFromTheFuture> { load("3") }.version)
        // Versions 0 and "two" are invalid, not merely unsupported.
        assertFailsWith<InvalidSchemaVersion> { load("0") }
        assertFailsWith<InvalidSchemaVersion> { load("two") }
    }

    @Test
    fun `a key from a newer schema version fails`() {
        val loader = VersionedConfigFileLoader<ServerView>().apply {
            // The callback maps version 2 to "{password,token}", which expands to password and
            // token.
            checkForNewKeysCallback = { _, _ -> mapOf(2 to setOf("{password,token}")) }
        }
        val old = file("old.conf", "schema-version = 1\nhost = h\ntoken = t\n")
        // A version 1 file using token fails with that key and version 2. The same content at
        // version 2 loads.
        val e = assertFailsWith<UsingKeyFromFutureSchemaException> { loader.load(listOf(::ServerView, ::ServerView), old) }
        assertEquals("token" to 2, e.key to e.version)
        loader.load(listOf(::ServerView, ::ServerView), file("new.conf", "schema-version = 2\nhost = h\ntoken = t\n"))
    }

    @Test
    fun `extra keys are coerced and environment gaps are named`() {
        val loader = VersionedConfigFileLoader<ServerView>()
        // Extra values are parsed as HOCON: "null" removes password, "true" becomes a boolean, and
        // "[a, b]" becomes a list.
        loader.extraKeys += mapOf("password" to "null", "flag" to "true", "list" to "[a, b]")
        val (config) = loader.load(::ServerView, file("app.conf", "host = h\n"))
        assertFalse(config.hasPath("password"))
        assertEquals(true, config.getBoolean("flag"))
        assertEquals(listOf("a", "b"), config.getStringList("list"))

        // An undefined environment variable becomes a UserError whose cause names the variable.
        val e = assertFailsWith<UserError> { loader.load(::ServerView, file("env.conf", "host = \${env.NO_SUCH_VARIABLE_X}\n")) }
        assertTrue("'NO_SUCH_VARIABLE_X'" in e.cause!!.message!!, e.cause!!.message)
        // A missing main file raises FileNotFoundException rather than a UserError.
        assertFailsWith<FileNotFoundException> { loader.load(::ServerView, dir.resolve("missing.conf")) }
    }
}
