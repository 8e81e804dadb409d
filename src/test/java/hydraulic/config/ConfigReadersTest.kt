/*
 * Exercises the property delegates and the read function. Each Settings property is read from the
 * kebab-case form of its name and converted to its declared type. The And/Convert variants then
 * check or transform the value. Other tests cover how bad values are rejected and when a read
 * happens. They also cover object lists and maps read into classes, and file paths resolved
 * against the file that set them.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigMemorySize
import hydraulic.kotlin.utils.TypeHolder
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.time.Period
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

enum class Shade { LIGHT, DARK_BLUE }

/**
 * A class built from a Config serves as the element type for object lists and maps.
 */
class Limit(config: Config) {
    val max: Int by config.req()
}

class Settings(config: Config) {
    val count: Int by config.req()
    val bigNumber: Long by config.req()
    val ratio: Double by config.req()
    /**
     * The key read is name, without the underscore, and the test expects the surrounding spaces of
     * "  x  " trimmed.
     */
    val _name: String by config.req()
    val enabled: Boolean by config.req()
    val timeout: Duration by config.req()
    val period: Period by config.req()
    val home: URI by config.req()
    val heap: ConfigMemorySize by config.req()
    val shade: Shade by config.req()
    /**
     * A Set keeps first-seen order and drops duplicates, so [b, a, b] reads as b, a.
     */
    val tags: Set<String> by config.req()
    /**
     * A quoted key with a dot stays one map key, "cpu.max", whose object becomes a Limit.
     */
    val limits: Map<String, Limit> by config.req()
    val upper: String by config.reqAndConvert<String, String> { it.uppercase() }
    val positive: Int by config.reqAndAlso<Int> { require(it > 0) }
    val absent: String? by config.opt()
    val fallback: Int by config.optOr(7)
    val checked: Int? by config.optAndAlso<Int> { require(it > 0) }
    val length: Int? by config.optAndConvert<String, Int> { it.length }
    val absentLength: Int by config.optAndConvertOr<String, Int>(-1) { it.length }
    /**
     * With preread = false, a wrong type raises only when the property is first accessed, as the
     * rejection test checks.
     */
    val later: Int? by config.opt(preread = false)
}

class ConfigReadersTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `delegates read typed values from kebab-case keys`() {
        // big-number is beyond Int range, so bigNumber needs Long. heap = 1M is 1 shl 20 = 1048576
        // bytes, and dark-blue matches DARK_BLUE.
        val settings = Settings(ConfigFactory.parseString("""
            count = 1, big-number = 10000000000, ratio = 0.5, name = "  x  ", enabled = yes, timeout = 2s
            period = 3d, home = "https://example.com/", heap = 1M, shade = dark-blue, tags = [b, a, b]
            limits { "cpu.max" { max = 2 } }, upper = abc, positive = 1, checked = 5, length = four, later = 1
        """))
        with(settings) {
            assertEquals(listOf(1, 10000000000L, 0.5, "x", true), listOf(count, bigNumber, ratio, _name, enabled))
            assertEquals(listOf(Duration.ofSeconds(2), Period.ofDays(3), URI("https://example.com/")), listOf(timeout, period, home))
            assertEquals(ConfigMemorySize.ofBytes(1 shl 20) to Shade.DARK_BLUE, heap to shade)
            assertEquals(listOf("b", "a"), tags.toList())
            assertEquals(2, limits.getValue("cpu.max").max)
            // absent has no key, so it is null, and fallback takes 7. checked = 5 passes its
            // check, length is "four".length = 4, and absentLength falls back to -1.
            assertEquals(listOf("ABC", 1, null, 7, 5, 4, -1), listOf(upper, positive, absent, fallback, checked, length, absentLength))
        }
    }

    @Test
    fun `bad values are rejected when read`() {
        val config = ConfigFactory.parseString("blank = \"  \", shade = green, positive = -1, later = x")
        // A value of only spaces is rejected as BadValue.
        assertFailsWith<ConfigException.BadValue> { config.read<String>("blank") }
        assertEquals(
            "The enum class Shade has no constant of the name 'GREEN' (should be one of [LIGHT, DARK_BLUE])",
            assertFailsWith<ConfigException.BadValue> { config.read<Shade>("shade") }.message!!.substringAfter("Invalid value at 'shade': ")
        )
        // Declaring and reading the local property inside the block catches the failure whether it
        // happens at declaration or on access.
        assertFailsWith<ConfigException.Missing> { val missing: Int by config.req(); missing }
        // The require failure in the reqAndAlso callback surfaces as IllegalArgumentException
        // itself.
        assertFailsWith<IllegalArgumentException> { val positive: Int by config.reqAndAlso<Int> { require(it > 0) }; positive }
        val later: Int? by config.opt(preread = false)
        // later = x is not an Int. Because preread is off, WrongType appears only here, on access.
        assertFailsWith<ConfigException.WrongType> { later }
    }

    @Test
    fun `object lists and maps read through invariant types and a caller's reader`() {
        val config = ConfigFactory.parseString("limits = [{ max = 1 }], named { a { max = 2 } }")
        // MutableList and MutableMap keep their type arguments invariant in the Java generic type,
        // so Limit is the exact element type seen when reading.
        assertEquals(1, config.read<MutableList<Limit>>("limits")!!.single().max)
        assertEquals(2, config.read<MutableMap<String, Limit>>("named")!!.getValue("a").max)
        // TypeHolder captures the full Map<String, Any> type. The reader turns each object into
        // its max value and ignores its second argument.
        val maxes = config.read<Map<String, Any>>("named", object : TypeHolder<Map<String, Any>>() {}.type) { o, _ -> o.toConfig().getInt("max") }
        assertEquals(mapOf("a" to 2), maxes)
    }

    @Test
    fun `paths resolve against the file that set them and lists expand`() {
        // Layout is dir/conf/app.conf, so relative paths in the file resolve against dir/conf.
        val conf = dir.resolve("conf").toFile().apply { mkdir() }.toPath().resolve("app.conf")
        conf.writeText("data = ../data\nfiles = [\"in/{a,b}.txt\", /abs/c.txt]\nnames = \"x{1,2}\"\n")
        val config = ConfigFactory.parseFile(conf.toFile())

        // ../data from dir/conf gives dir/data.
        assertEquals(dir.resolve("data"), config.getFilePathFromKey("data"))
        assertEquals(dir.resolve("data"), config.getValue("data").getAsFilePath())
        assertNull(config.getFilePathFromKeyOrNull("nope"))
        assertEquals(conf, config.getValue("data").originPath)
        assertEquals(conf.resolveSibling("in/a.txt"), config.read<List<Path>>("files")!!.first())
        // "in/{a,b}.txt" expands to two paths beside the file, and the absolute path stays as
        // written.
        assertEquals(listOf(conf.resolveSibling("in/a.txt"), conf.resolveSibling("in/b.txt"), Path.of("/abs/c.txt")), config.getFilePathList("files"))
        assertEquals(listOf("x1", "x2"), config.getBraceExpandedStringList("names"))
        // Trace: a, b, then "-a" removes the earlier a and is dropped, leaving b. Then a gives b,
        // a, and "-c" removes nothing.
        assertEquals(listOf("b", "a"), listOf("a", "b", "-a", "a", "-c").applyItemRemovalsPrefixedWith("-"))
    }
}
