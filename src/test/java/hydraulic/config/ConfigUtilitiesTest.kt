/*
 * Checks the rendering helpers and the config rewrites. The rendering helpers are one-line and
 * pretty JSON, HOCON with comments, flat properties, and comment extraction. The rewrites are
 * withValue, withOrigin and partial resolution.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOriginFactory
import kotlin.test.Test
import kotlin.test.assertEquals

class ConfigUtilitiesTest {
    @Test
    fun `renders and rewrites configs`() {
        val config = ConfigFactory.parseString("# note\nb = 2\na { x = [1, 2] }")
        assertEquals("{\"a\":{\"x\":[1,2]},\"b\":2}", config.jsonOneLine)
        assertEquals(config, ConfigFactory.parseString(config.json))
        // HOCON output puts a before b and keeps b's "# note" comment above it.
        assertEquals("a {\n    x=[\n        1,\n        2\n    ]\n}\n# note\nb=2\n", config.hocon)
        // Flat properties use dotted paths, with lists written inline.
        assertEquals("a.x = [1,2]\nb = 2", config.renderToFlatProperties())
        assertEquals("# note\n", StringBuilder().also { config.getValue("b").commentsTo(it) }.toString())
        assertEquals(3, config.withValue("c", 3).getInt("c"))

        val moved = config.withOrigin(ConfigOriginFactory.newSimple("here"))
        assertEquals("here", moved.getList("a.x")[0].origin().description())
        // The origin does not count toward equality, so moved still equals config.
        assertEquals(config, moved)

        // ${missing} cannot resolve, yet partiallyResolved still gives b its value from a instead
        // of throwing.
        val partial = ConfigFactory.parseString("a = 1, b = \${a}, c = \${missing}").partiallyResolved
        assertEquals(1, partial.getInt("b"))
    }
}
