/*
 * Describes a job whose first run waits initialInterval and whose later runs each wait interval.
 * Both default to one day. The two intervals are stored under fixed serialized names, and the
 * intent to launch comes from TaskManager.
 */
package net.melretro.wifishortcuts.notices

import android.content.Intent
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.concurrent.TimeUnit
import net.melretro.wifishortcuts.jobs.BaseTask
import net.melretro.wifishortcuts.jobs.InitialIntervalTask
import net.melretro.wifishortcuts.jobs.IntentTask
import net.melretro.wifishortcuts.jobs.Interval
import net.melretro.wifishortcuts.jobs.PeriodicTask
import net.melretro.wifishortcuts.jobs.TaskManager

class CheckerTask : BaseTask, InitialIntervalTask, PeriodicTask, IntentTask {

    /**
     * Explicit names keep stored data readable even if the properties are renamed.
     */
    @SerializedName("initialInterval")
    var initialInterval: Interval = Interval(TimeUnit.DAYS, 1)

    @SerializedName("interval")
    override var interval: Interval = Interval(TimeUnit.DAYS, 1)

    /**
     * Keeps both one-day default intervals.
     */
    constructor(taskType: Int): super(taskType)

    constructor(
        name: String,
        taskType: Int,
        initialInterval: Interval = Interval(TimeUnit.DAYS, 1),
        interval: Interval = Interval(TimeUnit.DAYS, 1)
    ): super(name, taskType) {
        this.initialInterval = initialInterval
        this.interval = interval
    }

    override val intent: Intent get() = TaskManager.instance.getIntentFor(this)

    /**
     * The allowed range runs from 15 seconds to 30 days.
     */
    override fun minInterval(): Interval = Interval(TimeUnit.SECONDS, 15L)

    override fun maxInterval(): Interval = Interval(TimeUnit.DAYS, 30L)

    /**
     * The calendar is ignored. Timing depends only on the stored intervals.
     */
    override fun calcFirstIntervalMillis(now: Calendar): Long = initialInterval.durationMillis()

    override fun calcNextIntervalMillis(now: Calendar): Long {
        return this.interval.durationMillis()
    }

}
