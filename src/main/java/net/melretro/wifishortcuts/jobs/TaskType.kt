/*
 * Pairs a task type number with its display name, stored as a long identifier.
 */
package net.melretro.wifishortcuts.jobs

import net.melretro.wifishortcuts.legacy.IdentifiablePair

class TaskType(taskType: Int, name: String) : IdentifiablePair<String>(taskType.toLong(), name) {

    fun taskType(): Int {
        return this.identifier.toInt()
    }

}
