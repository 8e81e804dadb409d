/*
 * Tests turning a config into INI text: which sections are written, in what order, and how values
 * are spelled. It also tests that errors end with the suggestion text given to the constructor,
 * after a newline.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import hydraulic.utils.error.UserError
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ConfigAsINIFileTest {
    /**
     * Wraps the parsed text with the given required sections, the suggestion "See the manual.", a
     * fixed true flag and a fallback file name.
     */
    private fun ini(text: String, required: List<String>? = null, suggestedName: String? = "suggested.ini") =
        ConfigAsINIFile(ConfigFactory.parseString(text), required, "See the manual.", true, suggestedName)

    @Test
    fun `renders upper-case sections with required ones first`() {
        val file = ini("""
            Extra { k = v }
            # The main section
            Main {
                b = [x, y]
                a = true
            }
            lower = ignored
        """, listOf("Main"))
        assertEquals("suggested.ini", file.fileName)
        // Trace: Main is required, so it comes first with its comment. true is written as yes, and
        // list b gives one b= line per element. Keys come out a before b, and the lower-case
        // top-level key is dropped. Sections are separated by a blank line.
        assertEquals("# The main section\n[Main]\na=yes\nb=x\nb=y\n\n[Extra]\nk=v\n", file.content)

        // Top-level file-name and content keys give the name and the text as they are, instead of
        // rendered sections.
        val verbatim = ini("file-name = app.ini\ncontent = \"[Raw]\"")
        assertEquals("app.ini" to "[Raw]", verbatim.fileName to verbatim.content)
    }

    @Test
    fun `errors carry the suggestion`() {
        assertEquals("The INI file must have a [Main] section.\nSee the manual.",
            assertFailsWith<UserError> { ini("Extra { k = v }", listOf("Main")) }.message)
        assertEquals("You must specify a file-name key for an INI block\nSee the manual.",
            assertFailsWith<UserError> { ini("Extra { k = v }", suggestedName = null) }.message)
        // A nested object inside a section cannot be written as INI and is rejected.
        assertFailsWith<UserError> { ini("Extra { k { nested = 1 } }") }
    }
}
