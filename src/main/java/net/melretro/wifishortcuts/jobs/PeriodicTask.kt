package net.melretro.wifishortcuts.jobs

/**
 * A repeating task that runs on one of a bounded set of intervals.
 */
interface PeriodicTask : RepeatingTask {

    fun maxInterval(): Interval

    fun minInterval(): Interval

    /**
     * Its duration is both the first delay and the repeat period of the periodic job.
     */
    var interval: Interval
}
