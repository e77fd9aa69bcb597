/*
 * Defines a scheduled task that extends AlarmIntentTask and carries a Shortcut. Its three
 * constructors give an empty Shortcut, a time-of-day schedule, or a schedule limited to selected
 * weekdays. haveSameValues accepts only another ShortcutIntentTask, defers to the superclass
 * comparison, then compares shortcuts.
 */
package net.melretro.wifishortcuts.jobs

import com.google.gson.annotations.SerializedName
import net.melretro.core.TimeOfDay
import net.melretro.wifishortcuts.entities.Shortcut
import net.melretro.wifishortcuts.legacy.Weekday

class ShortcutIntentTask : AlarmIntentTask, ShortcutTask {
    /**
     * Gson reads and writes this property under the JSON key mShortcut, so renaming the Kotlin
     * property leaves stored task JSON readable.
     */
    @SerializedName("mShortcut")
    override val shortcut: Shortcut

    constructor(taskType: Int) : super(taskType) {
        shortcut = Shortcut()
    }

    constructor(name: String, taskType: Int, timeOfDay: TimeOfDay, shortcut: Shortcut) : super(name, taskType, timeOfDay) {
        this.shortcut = shortcut
    }

    constructor(
            name: String,
            taskType: Int,
            timeOfDay: TimeOfDay,
            firstDay: Weekday,
            selectedDays: BooleanArray,
            shortcut: Shortcut
    ) : super(name, taskType, timeOfDay, firstDay, selectedDays) {
        this.shortcut = shortcut
    }

    override fun haveSameValues(another: Task): Boolean {
        if (another !is ShortcutIntentTask) {
            return false
        }
        return if (!super.haveSameValues(another)) {
            false
        } else shortcut == another.shortcut
    }
}
