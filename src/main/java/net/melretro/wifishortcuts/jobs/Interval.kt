package net.melretro.wifishortcuts.jobs

import java.util.concurrent.TimeUnit
import net.melretro.wifishortcuts.legacy.IdentifiablePair

/**
 * A duration such as 12 hours. It is identified by its length in milliseconds, so equal lengths
 * in different units are equal; the value is its display text, e.g. "12 hours". Tasks store it
 * with Gson as these two fields.
 */
class Interval(timeUnit: TimeUnit, duration: Long) : IdentifiablePair<String>(
        timeUnit.toMillis(duration), "$duration ${TaskManager.instance.getTimeUnitName(timeUnit, duration)}") {

    fun durationMillis(): Long = identifier

    fun durationMinutes(): Int = TimeUnit.MILLISECONDS.toMinutes(identifier).toInt()
}
