/*
 * Schedules an intent-starting task for a fixed time of day on selected weekdays.
 * calcFirstIntervalMillis counts days from today when that time is still ahead, otherwise from
 * tomorrow, while calcNextIntervalMillis always counts from tomorrow. Both find the next selected
 * day with daysUntilNextFrom, convert the day count to minutes and pass it with timeOfDay to
 * DateConverter.millisUntil.
 */
package net.melretro.wifishortcuts.jobs

import android.content.Intent
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.concurrent.TimeUnit
import net.melretro.core.DateConverter
import net.melretro.core.TimeOfDay
import net.melretro.wifishortcuts.legacy.Week
import net.melretro.wifishortcuts.legacy.Weekday

open class AlarmIntentTask : BaseTask, AlarmTask, WeekTask, IntentTask {

    @SerializedName("mFirstDay")
    final override lateinit var firstDay: Weekday

    @SerializedName("mSelectedDays")
    final override var selectedDays = BooleanArray(7)

    @SerializedName("mTimeOfDay")
    final override lateinit var timeOfDay: TimeOfDay

    /**
     * Built anew by TaskManager on each read, so the intent is not stored on the task.
     */
    override val intent: Intent get() = TaskManager.instance.getIntentFor(this)

    constructor(taskType: Int) : super(taskType)

    constructor(name: String, taskType: Int, timeOfDay: TimeOfDay,
    firstDay: Weekday = Weekday.firstOfWeek(), selectedDays: BooleanArray = WeekTask.ALL_DAYS_SELECTED.copyOf()) : super(name, taskType) {

        this.timeOfDay = timeOfDay
        this.firstDay = firstDay
        this.selectedDays = selectedDays
    }

    override fun calcFirstIntervalMillis(now: Calendar) : Long {
        // If the time has not passed yet today calculate days elapsed starting
        // with today as the next 'first' day
        val today = TimeOfDay(now, true)
        val futureToday = (timeOfDay > today)

        val day = Weekday.of(now)
        // Example with only index 3 selected and today at index 1: a time still ahead gives 2
        // days. A passed time searches from tomorrow's index 2, finds 1, and the +1 for today
        // again gives 2.
        val daysElapsed = if (futureToday) {
            daysUntilNextFrom(Week.indexOf(firstDay, day))
        }
        else {
            daysUntilNextFrom(Week.indexOfTomorrow(firstDay, day)) + 1
        }
        // Convert the day offset to minutes
        val duesIn = TimeUnit.DAYS.toMinutes(daysElapsed.toLong()).toInt()

        return DateConverter.millisUntil(now, timeOfDay, duesIn)
    }

    override fun calcNextIntervalMillis(now: Calendar) : Long {
        // Always start counting with tomorrow, so at least one day passes.
        val day = Weekday.of(now)
        val daysElapsed = daysUntilNextFrom(Week.indexOfTomorrow(firstDay, day)) + 1
        val duesIn = TimeUnit.DAYS.toMinutes(daysElapsed.toLong()).toInt()

        return DateConverter.millisUntil(now, timeOfDay, duesIn)
    }

    // Returns the number of days from startIndex until the next selected day,
    // zero if startIndex itself is selected
    private fun daysUntilNextFrom(startIndex: Int) : Int {
        // Starting one before startIndex makes the first pass check startIndex itself. Indexes
        // wrap from 6 to 0, and with nothing selected the day<7 bound makes the result 7.
        var day = -1
        var dayOfWeek = startIndex - 1
        do {
            ++day
            ++dayOfWeek
            if (dayOfWeek > 6) dayOfWeek = 0
        } while (!selectedDays[dayOfWeek] && day < 7)

        return day
    }

    override fun toString(): String {
        var str = super.toString()
        str += ", "
        str += timeOfDay.toString()
        return str
    }

    override fun haveSameValues(another: Task): Boolean {
        if (another !is AlarmIntentTask) return false
        if (!super.haveSameValues(another)) return false

        if (timeOfDay != another.timeOfDay) return false
        if (firstDay != another.firstDay) return false

        for (i in 0..6) {
            if (selectedDays[i] != another.selectedDays[i]) return false
        }
        return true
    }

}
