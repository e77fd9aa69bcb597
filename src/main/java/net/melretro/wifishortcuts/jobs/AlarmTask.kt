/*
 * A task run at a time of day, with a computed first interval.
 */
package net.melretro.wifishortcuts.jobs

import net.melretro.core.TimeOfDay

interface AlarmTask : Task, InitialIntervalTask {

    var timeOfDay: TimeOfDay
}
