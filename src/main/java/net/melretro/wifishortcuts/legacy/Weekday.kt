/*
 * Names the seven days with the same numbers as Calendar.DAY_OF_WEEK, from SUNDAY as 1 to SATURDAY
 * as 7. Every conversion funnels into of(Int), which checks the range and maps the number to a
 * constant.
 */
package net.melretro.wifishortcuts.legacy

import java.util.Calendar
import java.util.Date

enum class Weekday private constructor(val value: Int) {
    SUNDAY(1),

    MONDAY(2),

    TUESDAY(3),

    WEDNESDAY(4),

    THURSDAY(5),

    FRIDAY(6),

    SATURDAY(7);

    companion object {
        @JvmStatic
        fun firstOfWeek(cal: Calendar): Weekday {
            return Weekday.of(cal.firstDayOfWeek)
        }

        @JvmStatic
        fun firstOfWeek(): Weekday {
            return Weekday.firstOfWeek(Calendar.getInstance())
        }

        @JvmStatic
        fun of(dow: Int): Weekday {
            if (dow < 1 || dow > 7) {
                throw IllegalArgumentException("Invalid value for Day: $dow")
            }
            // This relies on declaration order matching the values, so dow 1 gives SUNDAY.
            return values().get(dow - 1)
        }

        @JvmStatic
        fun of(cal: Calendar): Weekday {
            return Weekday.of(cal.get(Calendar.DAY_OF_WEEK))
        }

        @JvmStatic
        fun of(date: Date): Weekday {
            return Weekday.of(date.getTime())
        }

        @JvmStatic
        fun of(time: Long): Weekday {
            // The millisecond time is read in the default time zone and locale, so one instant can
            // give different days on different devices.
            val cal = Calendar.getInstance()
            cal.timeInMillis = time

            return Weekday.of(cal)
        }
    }
}
