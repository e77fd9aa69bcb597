/*
 * Gives AbstractHelpActivity the layout_ap_widget_large_help content and records the show-help
 * choice in AppPreferences under the key AP2X1_PREF.
 */
package net.melretro.wifishortcuts.help

import net.melretro.wifishortcuts.R
import net.melretro.wifishortcuts.settings.AppPreferences

class APWidgetLargeHelpActivity : AbstractHelpActivity() {

    override val dialogContentResId: Int =
        R.layout.layout_ap_widget_large_help

    override fun showHelpAgain(enable: Boolean) {
        AppPreferences.getInstance().saveShowHelpFor(SHOW_HELP_AP_LARGE_PREF_NAME, enable)
    }

    companion object {
        const val SHOW_HELP_AP_LARGE_PREF_NAME = "AP2X1_PREF"
    }
}
