/*
 * Common contract for every task kind: identifiable, comparable by value, with nullable next and
 * last run times.
 */
package net.melretro.wifishortcuts.jobs

import net.melretro.core.Identifiable

interface Task : Identifiable {

    val taskType: Int
    var name: String?
    var isEnabled: Boolean
    var notifyWhenRun: Boolean

    var nextRunMillis: Long?
    var lastRunMillis: Long?

    fun haveSameValues(another: Task): Boolean
}
