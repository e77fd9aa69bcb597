package net.melretro.wifishortcuts.jobs

import java.util.Calendar

/**
 * A task with this interface is scheduled as an exact job, even if it is also periodic.
 */
interface InitialIntervalTask : Task {

    /**
     * Provides the millisecond interval for calculating the first run.
     * The current date/time may vary and is provided to support normalizing
     * within the calculation.
     */
    fun calcFirstIntervalMillis(now: Calendar) : Long
}
