/*
 * Marks a task whose suspended flag can be read and changed.
 */
package net.melretro.wifishortcuts.jobs

interface Suspendable : Task {
    var isSuspended: Boolean
}
