/*
 * Adds Wi-Fi toggling options to an Alias and round-trips them through a tab-separated string.
 * parse reads fields by position and takes the label from stored preferences.
 */
package net.melretro.wifishortcuts.entities

import android.text.TextUtils
import net.melretro.wifishortcuts.settings.AppPreferences

class Shortcut : Alias {
    constructor() : super()
    constructor(ssid: String) : super(ssid)
    constructor(ssid: String, label: String) : super(ssid, label)

    private var turnWifiOn = true
    var turnWifiOff = false
    var turnOffFirst = false

    fun toParsableString(): String {
        return TextUtils.join("\t", arrayOf(ssid, turnWifiOn, turnWifiOff, label, turnOffFirst))
    }

    companion object {
        @JvmStatic
        fun parse(s: String): Shortcut {
            val params = s.split("\t").toTypedArray()
            // Fields 0 to 2 are required; index 3, the written label, is never read back.
            val shortcut = Shortcut(params[0])
            shortcut.turnWifiOn = params[1].toBoolean()
            shortcut.turnWifiOff = params[2].toBoolean()
            if (params.size > 4) {
                shortcut.turnOffFirst = params[4].toBoolean()
            }
            // A stored label overrides the one set by the constructor; null keeps it.
            val label = AppPreferences.getInstance().loadAliasLabel(shortcut.ssid)
            if (label != null)
                shortcut.label = label

            return shortcut
        }
    }
}
