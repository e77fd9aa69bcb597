/*
 * Robolectric tests for the core helpers: a JSON round trip of a subtype through external storage,
 * preferences stored by value type, singleton holders created from the application context, and
 * the parsing, ordering and arithmetic of times of day, calendar days and delays until a given
 * time. Each test builds its own objects from the shared application context.
 */
package net.melretro.core

import android.content.Context
import android.os.Environment
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The factory built from Shape recognizes subtypes, so it also applies when a serializer is
     * declared for Circle itself.
     */
    interface Shape
    class Circle(val radius: Int) : Shape
    class Square(val side: Int) : Shape

    // A subtype written to storage comes back as that subtype, picked by its label.
    @Test
    fun jsonSerializerKeepsSubtypesThroughStorage() {
        val factory = RuntimeTypeAdapterFactory.of(Shape::class.java).recognizeSubtypes()
            .registerSubtype(Circle::class.java).registerSubtype(Square::class.java)
        val file = StorageUtils.getExternalStorageFile("json", "shape.json").apply { parentFile!!.mkdirs() }
        // Written through a serializer typed to Circle and read back through one typed to Shape;
        // the stored "Circle" label is what restores the subtype.
        JsonSerializer<Shape>(Circle::class.java, false).apply { builder.registerTypeAdapterFactory(factory) }
            .putToStorage(file, Circle(3))
        assertTrue(StorageUtils.readFromFile(file).contains("\"type\":\"Circle\""))

        val back = JsonSerializer<Shape>(Shape::class.java, false)
            .apply { builder.registerTypeAdapterFactory(factory) }.getFromStorage(file)
        assertEquals(3, (back as Circle).radius)
        // With no folder the file lies at the storage root.
        assertEquals(File(Environment.getExternalStorageDirectory(), "a.txt"), StorageUtils.getExternalStorageFile(null, "a.txt"))
    }

    @Test
    fun prefsHelperStoresByValueType() {
        val prefs = PrefsHelper(context, true)
        // changePrefByType chooses the store from the value's runtime type, while changeStringPref
        // saves 7 as text, so it reads back as "7".
        prefs.changePrefByType("flag", true)
        prefs.changePrefByType("ratio", 0.5)
        prefs.changeStringPref("count", 7)
        assertEquals(true, prefs.loadPrefByType("flag", false))
        // A Double is stored as a Float.
        assertEquals(0.5f, prefs.loadPrefByType("ratio", 0f))
        assertEquals("7", prefs.loadStringPref("count", null))
        // A helper on its own store reads back what it wrote there.
        val own = PrefsHelper(context, context.getSharedPreferences("own", Context.MODE_PRIVATE), true)
        own.changePrefByType("kept", true)
        own.changeStringPref("name", "x")
        assertEquals(true, own.loadPrefByType("kept", false))
        assertEquals("x", own.loadStringPref("name", null))
    }

    @Test
    fun singletonHolderCreatesOnceFromTheApplicationContext() {
        // The factory returns its argument, so the instance is the context itself, and later init
        // calls return that first instance.
        val holder = object : AppContextSingleton<Any>({ it }) {}
        val first = holder.init(context)
        assertSame(context, first)
        assertSame(first, holder.init(context))
        assertSame(first, holder.getInstance())
    }

    @Test(expected = IllegalStateException::class)
    fun singletonHolderThrowsBeforeInit() {
        // Calling getInstance before any init throws.
        object : SingletonHolder<String, String>({ it }) {}.getInstance()
    }

    @Test
    fun timeOfDayParsesItsOwnStringAndOrders() {
        // Each field of the parsable string is two zero-padded digits.
        val time = TimeOfDay.parse("09:05:03")
        assertEquals("09:05:03", time.toParsableString())
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 5); set(Calendar.SECOND, 3) }
        assertEquals(TimeOfDay(9, 5), TimeOfDay(cal, false))
        // Ordering counts seconds, so 09:05 sorts before 09:05:03.
        assertTrue(TimeOfDay(9, 5) < time)
    }

    @Test
    fun dayOfYearUsesOneBasedMonthsAndRollsOver() {
        // Months are 1-based in the string and the constructor but 0-based in Calendar, so month
        // 12 maps to Calendar.DECEMBER.
        val day = DayOfYear.parse("2024-12-31")
        assertEquals(Calendar.DECEMBER, day.toCalendar()[Calendar.MONTH])
        // One day after 31 December rolls over to 1 January of the next year.
        assertEquals(DayOfYear(2025, 1, 1), day.plusDays(1))
        // An out-of-range day is normalised: 30 February 2025 is two days past 28 February, giving
        // 2 March.
        assertEquals("2025-03-02", DayOfYear(2025, 2, 30).plusDays(0).toParsableString())
        assertTrue(day < DayOfYear(2025, 1, 1))
    }

    @Test
    fun dateConverterCountsToTheNextOccurrence() {
        // The clock is pinned to 22:00 UTC on 10 January, so the expected delays do not depend on
        // when the test runs.
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            set(2024, Calendar.JANUARY, 10, 22, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // 06:00 has passed today, so it is tomorrow's; added days count from today's time.
        assertEquals(TimeUnit.HOURS.toMillis(8), DateConverter.millisUntil(now, TimeOfDay(6, 0), 0))
        // The third argument adds minutes: 23:00 is one hour away, and 24 * 60 more minutes makes
        // 25 hours.
        assertEquals(TimeUnit.HOURS.toMillis(25), DateConverter.millisUntil(now, TimeOfDay(23, 0), 24 * 60))
        // 06:00 is 8 hours away, and 30 more minutes makes 8 h 30 min.
        assertEquals(TimeUnit.MINUTES.toMillis(8 * 60 + 30), DateConverter.millisUntil(now, TimeOfDay(6, 0), 30))
        // A target exactly at now is a day away, not 0 ms.
        assertEquals(TimeUnit.DAYS.toMillis(1), DateConverter.millisUntil(now, TimeOfDay(22, 0), 0))

        // Writing the default time stamp in UTC gives exactly the DEFAULT_UTC_TIME_STAMP constant.
        val stamp = DateConverter.writeLocalDateTime(DateConverter.defaultTimeStamp, TimeZone.getTimeZone("UTC"))
        assertEquals(DateConverter.DEFAULT_UTC_TIME_STAMP, stamp)
        assertNull("".parseAsTimeStamp())
    }
}
