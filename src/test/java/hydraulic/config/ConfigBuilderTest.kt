/*
 * Checks ConfigBuilder. put adds values, and derive adds a key computed from an existing value,
 * skipped when the callback returns null or the source key is missing. build keeps only added keys
 * and stamps them with the given origin description.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ConfigBuilderTest {
    @Test
    fun `derived values fill only what the base lacks`() {
        val builder = ConfigBuilder(ConfigFactory.parseString("host = example.com\nurl = \"https://\"\${host}\${?port}"))
        builder.put("host", "ignored")
        builder.put("port", ":8443")
        builder.derive("url", "secure") { it.startsWith("https").toString() }
        builder.derive("url", "skipped") { null }
        builder.derive("missing", "never") { "x" }

        // In partial, the base's host wins over the put value, while port, which the base lacks,
        // fills ${?port}.
        assertEquals("https://example.com:8443", builder.partial.getString("url"))
        val built = builder.build("derived")
        // The built config holds only put and derived keys, not the base's host or url. The
        // "never" key is absent because missing has no value.
        assertEquals(mapOf("host" to "ignored", "port" to ":8443", "secure" to "true"), built.root().unwrapped())
        assertEquals("derived", built.getValue("secure").origin().description())
        assertFalse(builder.partial.hasPath("skipped"))
    }
}
