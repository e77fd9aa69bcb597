/*
 * Pairs a widget with the shortcut it shows, which may be null.
 */
package net.melretro.wifishortcuts.entities

open class ShortcutWidget(val shortcut: Shortcut?, val widget: Widget)
