/*
 * Keeps the seven day values of a week in display order, starting from a first day taken from the
 * default Calendar unless one is given. The companion's roll builds that order, and position
 * lookups use modular arithmetic on day values instead of searching the array.
 */
package net.melretro.wifishortcuts.legacy

import android.text.TextUtils
import java.util.Calendar

class Week {
    private val mFirstDay: Weekday
    private val mDayValues = IntArray(7)
    fun firstDay(): Weekday {
        return mFirstDay
    }
    fun dayValues(): IntArray {
        return mDayValues
    }

    /**
     * The default first day follows the default Calendar's locale, so the same call can give
     * different orders on different devices.
     */
    constructor(firstDay: Weekday = Weekday.firstOfWeek()) : this(roll(Weekday.values(), firstDay), firstDay)
    constructor(days: Array<Weekday>, firstDay: Weekday) {
        mFirstDay = firstDay
        if (days.size != 7) {
            throw IllegalArgumentException("Week must have 7 elements.")
        }

        for (i in 0..6) {
            val day = days[i]
            mDayValues[i] = day.value
        }
    }

    constructor(cal: Calendar) : this(Weekday.firstOfWeek(cal))

    fun isEquivalentTo(another: Week): Boolean {
        // Enum constants are singletons, so an identity check is enough here.
        if (mFirstDay !== another.mFirstDay) {
            return false
        }
        for (i in 0..6) {
            if (this.mDayValues[i] != another.dayValues()[i]) {
                return false
            }
        }
        return true
    }

    fun indexOf(day: Weekday): Int {
        return Week.indexOf(mFirstDay, day)
    }

    fun dayAt(index: Int): Weekday {
        return Weekday.of(mDayValues[index])
    }

    fun tomorrow(today: Weekday): Weekday {
        // The modulo wraps the last position back to 0, so the day after the final day is the
        // first day.
        return dayAt((indexOf(today) + 1) % 7)
    }

    fun indexOfTomorrow(today: Weekday): Int {
        return Week.indexOfTomorrow(mFirstDay, today)
    }

    fun days(): Array<Weekday> {
        val weekdays = Array<Weekday>(7, { Weekday.SUNDAY })
        for (i in 0..6) {
            weekdays[i] = dayAt(i)
        }
        return weekdays
    }

    fun toNarrowString(delimiter: String, selectedDays: BooleanArray,
                       filler: String?, narrowNames: Array<String>): String {
        // Unselected positions take filler, and selected ones take the narrow name looked up by
        // day value (1 to 7), not by position.
        val names = arrayOfNulls<String>(7)
        for (i in 0..6) {
            val day = days()[i]
            if (!selectedDays[i]) {
                names[i] = filler
            } else {
                names[i] = narrowNames[day.value]
            }
        }

        return TextUtils.join(delimiter, names)
    }

    companion object {

        //region Helper methods
        fun roll(week: Array<Weekday>, firstDay: Weekday): Array<Weekday> {
            if (week.size != 7) {
                throw IllegalArgumentException("Week must have 7 elements.")
            }
            // With MONDAY (2) first, rollNum is 6, so SUNDAY at 0 moves to 6 and MONDAY at 1 moves
            // to 0.
            val rollNum = 7 - (firstDay.value - 1)
            val rolled = Array<Weekday>(7, { Weekday.SUNDAY })
            for (i in week.indices) {
                val index = (i + rollNum) % week.size
                rolled[index] = week[i]
            }

            return rolled
        }

        fun indexOf(firstDay: Weekday, day: Weekday): Int {
            // Adding 7 keeps the result non-negative; with MONDAY first, SUNDAY gives (7+1-2)%7 =
            // 6.
            return (7 + day.value - firstDay.value) % 7
        }

        fun indexOfTomorrow(firstDay: Weekday, today: Weekday): Int {
            return (Week.indexOf(firstDay, today) + 1) % 7
        }
        //endregion Helper methods
    }
}
