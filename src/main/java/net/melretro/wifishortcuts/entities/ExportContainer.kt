/*
 * Holds the data gathered for export: colors, an alias map, widgets keyed by Int and tasks keyed
 * by string.
 */
package net.melretro.wifishortcuts.entities

import net.melretro.wifishortcuts.jobs.Task

class ExportContainer {

    val colors = mutableListOf<Int>()

    val aliases = mutableMapOf<String, String>()

    val shortcutWidgets = mutableMapOf<Int, ShortcutWidget>()

    val tasks = mutableMapOf<String, Task>()
}
