/*
 * Marks any task kind that carries a read-only Shortcut.
 */
package net.melretro.wifishortcuts.jobs

import net.melretro.wifishortcuts.entities.Shortcut

interface ShortcutTask : Task {
    val shortcut: Shortcut
}
