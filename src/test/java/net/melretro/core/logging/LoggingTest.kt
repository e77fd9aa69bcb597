/*
 * Robolectric tests of LoggerManager's level settings and of LogCatWriter's file output. Each
 * logging test calls LoggerManager.init with its own settings and reads the messages back from
 * ShadowLog under this test class's tag.
 */
package net.melretro.core.logging

import net.melretro.core.StorageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    private val context = RuntimeEnvironment.getApplication()

    // Levels from "logger,LEVEL" settings, per package, with lazy messages.
    @Test
    fun levelsFromSettingsApplyPerPackageAndFilteredMessagesAreNotBuilt() {
        // lt.quiet.Foo matches "lt.quiet" and gets WARN even though "lt" also matches.
        // lt.other.Bar matches only "lt" and gets DEBUG, and a name matching nothing gets INFO;
        // "malformed" has no comma and causes no error.
        LoggerManager.init(context, arrayOf("lt.quiet,WARN", "lt,DEBUG", "malformed"))
        val quiet = LoggerManager.logFor("lt.quiet.Foo")
        val loud = LoggerManager.logFor("lt.other.Bar")
        assertEquals(LogLevel.WARN, quiet.level)
        assertEquals(LogLevel.DEBUG, loud.level)
        assertEquals(LogLevel.INFO, LoggerManager.logFor("elsewhere.Baz").level)

        var built = false
        // The message lambda runs only when the level passes, so at WARN a debug call never builds
        // its text.
        quiet.d { built = true; "hidden" }
        assertFalse(built)
        // Only this message should reach the log; single() below fails if the hidden one had been
        // written too.
        loud.d { "shown" }
        // The tag is the calling class.
        assertEquals("shown", ShadowLog.getLogsForTag("LoggingTest").single().msg)
    }

    // Levels rise from VERBOSE to ERROR: a logger set to ERROR logs errors alone.
    @Test
    fun loggerSetToErrorLetsOnlyErrorsThrough() {
        LoggerManager.init(context, arrayOf("lt.quiet,ERROR"))
        val quiet = LoggerManager.logFor("lt.quiet.Worker")
        quiet.w { "warned" }
        quiet.v { "verbose" }
        quiet.e { "failed" }
        assertEquals(listOf("failed"), ShadowLog.getLogsForTag("LoggingTest").map { it.msg })
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownLevelNameIsRejected() {
        // Level names must match the LogLevel constants exactly, so lower-case "debug" is
        // rejected.
        LoggerManager.init(context, arrayOf("lt.bad,debug"))
    }

    // The library side of the settings' log export: the header comes first in the file.
    @Test
    fun logCatWriterWritesHeaderBeforeLog() {
        val writer = LogCatWriter("logs", "out.txt")
        val header = StringBuilder()
        // A null comment adds no line, so the header goes straight from the device lines to the
        // blank separator.
        writer.appendDeviceInfo(header, "1.0", false, null)
        // Keys are written sorted, so "a" comes before "b" whatever the map's order.
        writer.appendSharedPrefs(header, mapOf("b" to 2, "a" to true))
        // append false starts the file afresh with the header; the logcat export that follows
        // always appends after it.
        writer.exportLogCat(header, arrayOf("*:I"), false)

        val text = StorageUtils.getExternalStorageFile("logs", "out.txt").readText()
        assertTrue(text.startsWith("App version: 1.0\nDevice: "))
        assertTrue(text.contains("Shared preferences:\na=true\nb=2\n"))
    }
}
