package net.melretro.wifishortcuts.jobs

import android.content.Context
import android.view.View
import android.widget.TextView
import java.util.concurrent.TimeUnit
import net.melretro.widgets.SimpleListAdapter

/**
 * Spinner adapter listing the intervals a periodic task allows. The public constructor takes the
 * task's minimum and maximum intervals in minutes, and the private one asks TaskManager for the
 * intervals in that range. Each row shows the item's value in text1.
 */
class IntervalAdapter private constructor(context: Context, items: List<Interval>)
    : SimpleListAdapter<Interval>(context, android.R.layout.simple_spinner_item, items) {

    constructor(context: Context, task: PeriodicTask)
            : this(context, task.minInterval().durationMinutes(), task.maxInterval().durationMinutes())

    private constructor(context: Context, minutesFrom: Int, minutesTo: Int)
            : this(context, TaskManager.instance.filterIntervals(TimeUnit.MINUTES, minutesFrom, minutesTo))

    override fun bindItem(view: View, position: Int, item: Interval) {

        view.findViewById<TextView>(android.R.id.text1)?.text = item.value
    }
}
