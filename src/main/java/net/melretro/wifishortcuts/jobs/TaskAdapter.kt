/*
 * Binds each Task to a list row, showing its type label and name, then filling or hiding the
 * alias, time, interval and weekday views according to which task interfaces the item implements.
 * Every branch sets both content and visibility, so a row's state depends only on the current
 * item.
 */
package net.melretro.wifishortcuts.jobs

import android.content.Context
import android.view.View
import android.widget.TextView
import net.melretro.widgets.SimpleListAdapter
import net.melretro.widgets.TimeOfDayTextView
import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.legacy.Week

class TaskAdapter(context: Context, list: List< Task>)
    : SimpleListAdapter< Task>(context, R.layout.list_item_task, list) {

    override fun bindItem(view: View, position: Int, item: Task) {
        val context = view.context

        val typeTextView: TextView = view.findViewById<TextView>(R.id.taskTypeTextView)
        val nameTextView = view.findViewById<TextView>(R.id.taskNameTextView)
        val aliasTextView = view.findViewById<TextView>(R.id.taskAliasTextView)
        val timeOfDayTextView: TimeOfDayTextView = view.findViewById(R.id.taskTimeOfDayTextView)
        timeOfDayTextView.isTimePickerEnabled = false
        val intervalTextView = view.findViewById<TextView>(R.id.taskIntervalTextView)
        val weekdayTextView = view.findViewById<TextView>(R.id.taskWeekdayTextView)

        // The task's taskType selects the entry in TaskManager's type table, and that entry's
        // value is the label shown.
        val type = TaskManager.getInstance().getTaskTypes()[item.taskType]
        typeTextView.setText(type.value)
        nameTextView.text = item.name

        if (item is ShortcutTask) {
            aliasTextView.text = item.shortcut.displayValue()
        } else {
            // Tasks without a shortcut get an empty alias field rather than whatever text the view
            // held before.
            aliasTextView.text = null
        }
        if (item is AlarmTask) {
            timeOfDayTextView.setVisibility(View.VISIBLE)
            timeOfDayTextView.timeOfDay = item.timeOfDay
        } else {
            // INVISIBLE keeps the time view's space, so the other columns stay in place when a
            // task has no time of day.
            timeOfDayTextView.setVisibility(View.INVISIBLE)
        }
        // The interval view starts hidden and is shown only for periodic tasks. A week task hides
        // it again with GONE below, so when both apply, the weekdays replace the interval.
        intervalTextView.setVisibility(View.INVISIBLE)
        if (item is PeriodicTask) {
            intervalTextView.text = item.interval.value
            intervalTextView.setVisibility(View.VISIBLE)
        }
        weekdayTextView.setVisibility(View.GONE)
        if (item is WeekTask) {
            // The weekday string is built from the task's first day and selected-day flags, using
            // the narrow weekday names from resources.
            val week: Week = Week(item.firstDay)
            val weekdays: Array<String> =
                context.getResources().getStringArray(R.array.narrowWeekdays)
            weekdayTextView.text = week.toNarrowString(
                "", item.selectedDays, ".", weekdays)
            weekdayTextView.setVisibility(View.VISIBLE)
            intervalTextView.setVisibility(View.GONE)
        }
    }
}
