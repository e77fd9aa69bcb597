package net.melretro.wifishortcuts.jobs

import java.util.Calendar

/**
 * A task that runs repeatedly.
 */
interface RepeatingTask : Task {

    /**
     * Provides the millisecond interval for calculating the next run.
     * The current date/time may vary and is provided to support normalizing
     * within the calculation.
     */
    fun calcNextIntervalMillis(now: Calendar) : Long
}
