package net.melretro.wifishortcuts.jobs

import net.melretro.wifishortcuts.legacy.Weekday

interface WeekTask : RepeatingTask {

    var firstDay: Weekday
    var selectedDays: BooleanArray

    companion object {
        /**
         * One entry per day, seven in all. The array is shared, so tasks take a copy of it.
         */
        @JvmField
        val ALL_DAYS_SELECTED = booleanArrayOf(true, true, true, true, true, true, true)
    }

}
